/*
 * Favorites list reply: a ret status and a list of Data entries. Each entry describes one product:
 * brand, thumbnail, seller, market and sale prices, sales count and status. Every value arrives as
 * a String.
 */
package com.jalrarex.master.shop.domain;

import java.util.List;

public class ProductCollectionInfo
{
	public int ret;
	public List<Data> data;
	
	public class	Data	{
		  
		public String	brand_id	;     /**品牌ID**/ 
		public String	mini_img	;     /**商品缩略图**/ 
		public String	brand_name	;  	  /**品牌名**/ 
		public String	goods_id	;	  /**商品ID**/ 
		public String	goods_name	;  	  /**商品名**/ 	
		public String 	sp_name;	/**商家名称**/
		public String 	sp_id;	/**商家id**/
		public String 	market_price;	/**市场价**/
		public String	sell_price	;	  /**出售价钱**/ 	 
		public String	sales_count	;     /**卖出数量**/ 	
		public String 	goods_status;	/**商品状态**/
	}
}
