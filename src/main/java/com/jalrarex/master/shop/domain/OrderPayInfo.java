/*
 * Payment reply: a ret status plus one Data holding the bill number, signature, total price and
 * trade ids.
 */
package com.jalrarex.master.shop.domain;

public class OrderPayInfo
{
	public int ret;
	public Data data;
	public class	Data	{
		public String bill_no;		/**订单编号**/
		public String sign;			/**签名**/
		public String total_price;  /**总价**/ 		
		public String trade_no;		/**支付id(微信)**/
		public String order_id;
	}
}
