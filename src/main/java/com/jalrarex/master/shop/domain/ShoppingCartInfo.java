package com.jalrarex.master.shop.domain;

import java.util.List;

/**
 * Cart reply with one Data entry per cart line. Counts, prices and the goods_status flag are all
 * strings.
 */
public class ShoppingCartInfo	{
	
	public int ret;
	public List<Data> data;
	public class	Data	{
		
		public String	brand_id;	/**品牌**/
		public String	brand_name;	/**品牌名称**/
		public String 	goods_id;	/**商品编号**/
		public String 	goods_name;	/**商品名称**/
		
		public String 	mini_img;	/**商品图片**/
		public String 	sell_price;	     /**商品价格**/
	
		public String 	goods_count;	 /**商品数量**/
		public String 	sp_id;	     /**vendor_id**/
		public String 	sp_name;	 /**vendor_name**/
		
		public String 	store_count;	 /**库存**/
		
		public String   goods_status;    /**商品状态1可以购买 与0不能购买**/
	}
}
