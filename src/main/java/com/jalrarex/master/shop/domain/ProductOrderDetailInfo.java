/*
 * Order detail reply: a ret status plus one Data with order numbers, status, amounts, receiver,
 * logistics and times, all as Strings. Products are grouped by seller in sp_list, and each SpList
 * names its seller and lists its goods with price and count.
 */
package com.jalrarex.master.shop.domain;

import java.util.List;

/**订单详细 */
public class ProductOrderDetailInfo
{
	public int ret;
	public Data data;
	public class	Data	{
		public String order_id;		/**订单编号**/
		public String bill_no;		/**申请单号**/
		public String order_status;	/**订单状态**/
		public String deal_time;	/**处理时间**/
		public String payment_price;/**支付金额**/
		public String discount;		/**优惠多少**/
		public String total_price;	/**总共多少钱**/
		
		public String accept_name;	/**接收人名字**/
		public String telephone;	/**接收人电话**/
		public String delivery_address;/**接收人地址**/
		
		public String	logistics_name;				/**物流名字**/
		public String   logistics_number;			/**运单号**/
		public String   logistics_state;			/**物流状态**/		
		public String   pay_time;					/**付款时间**/
		public String   submit_time;	
		public String   delivery_remaining_time;
		
		/**按商家分组的商品**/
		public List<SpList> sp_list;
		/**
		 * One seller's share of the order; an order with goods from two sellers has two entries.
		 */
		public class	SpList	{
			
			public String sp_id;
			public String sp_name;
			/**商品**/
			public List<Product> goods_list;
			public class	Product	{
				public String goods_id;
				public String goods_name;
				public String mini_img;
				public String sell_price;
				public String goods_count;
			}
		}
	}	
}
