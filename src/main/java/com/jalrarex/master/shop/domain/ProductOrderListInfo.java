/*
 * Order list reply, one page at a time: a ret status and a list of orders. Each order has ids,
 * total, status and its goods grouped by seller. ProductOrderListSubPage appends each page's list
 * to the orders it already shows.
 */
package com.jalrarex.master.shop.domain;

import java.util.List;

public class ProductOrderListInfo
{
	public int ret;
	public List<Data> data;
	
	public class	Data	{		
		public String order_id;		/**订单编号**/
		public String bill_no;			/**主单号**/
		public String total_price;	 /**支付总金额**/
		public String order_status;	/**订单状态*/
		
		public List<SpList> sp_list;
		public class	SpList	{
			public String sp_id;
			public String sp_name;
			
			public List<Product> goods_list;
			public class	Product	{				
				public String goods_id;				/**商品编号**/	
				public String goods_name;			/**商品名称**/
				public String mini_img;				/**商品图片**/	
				public String sell_price;	  		/**商品价钱**/
				public String goods_count;			/**商品数量**/
			}
		}
	}	
	
}
