/*
 * Task kinds that BCDispatch hands to each BCInterface listener, along with its data.
 */
package com.jalrarex.master.order;

public enum BCTask
{
    PostCoord,
    OrderRobNew,
    OrderRobResult,
    OrderListRefresh,

    OrderConfirmPartResult,
    OrderConfirmEndResult,
    OrderPayFinishResult,
    OrderCancelResult,
    OrderAppraiseResult,
}
