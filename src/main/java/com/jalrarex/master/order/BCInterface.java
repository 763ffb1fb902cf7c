/*
 * Listener for BCDispatch; a true result from processMsg ends a dispatchSingle pass.
 */
package com.jalrarex.master.order;

public interface BCInterface
{
    public Boolean processMsg(BCTask task, Object ...data);
}
