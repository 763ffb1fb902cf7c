/*
 * Order result reply: a ret status plus one Data with the bill number, order status, total price
 * and id.
 */
package com.jalrarex.master.shop.domain;

public class OrderResultInfo
{
	public int ret;
	public Data data;
	public class	Data	{
		public String bill_no;		/**订单编号**/
		public String order_status;  /**订单状态**/ 		
		public String total_price;	/**总价**/
		public String order_id;
	}
}
