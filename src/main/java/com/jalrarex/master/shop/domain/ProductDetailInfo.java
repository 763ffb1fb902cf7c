/*
 * Product detail reply: a ret status plus one Data record with every field a detail page shows.
 * Numbers such as prices, counts and stock arrive as Strings. ProductDetailSubPage1 reads the
 * image list, names, prices, seller and store_count, and ProductDetailSubPage2 lists the content
 * entries.
 */
package com.jalrarex.master.shop.domain;

import java.util.List;

public class ProductDetailInfo
{
	public int ret;
	public Data data;
	public class Data
	{
		 public String		row_id	;
		 public List<String>		ad_img	;			/**轮播图**/
		 public String		ad_words	;	
		 public String		attribute	;
		 public String		brand_id	;	
		 public String		brand_name	;
		 public List<Content>		content	;	
		 public String		description	;			/**商品的简要描述**/
		 public String		ext1	;
		 public String		goods_id	;
		 public String		goods_name	;				/**商品名称**/
		 public String		keywords	;
		 public String		market_price	;
		 public String		mini_img	;
		 public String		sales_count	;
		 public String		search_words	;
		 public String		sell_price	;	
		 public String		service_note	;
		 public String		source_img	;
		 public String	    visit	    ;			/**浏览次数**/
		 public String 		favorite;			/**收藏次数**/
		 public String 		favorite_flag;		/**商品收藏判断0可以收藏，1不可以**/
		 public String		code	    ;			/**商品货号**/
		 /**
		  * ProductDetailSubPage1 parses this with Integer.parseInt on every add click, so it must
		  * hold a whole number.
		  */
		 public String      store_count;        /**商品库存**/
		 public String      freight	   ;        /**运费价钱**/		 
		 public String 		show_sales_count;	/**显示销量**/
		 public String 		month_count;		/**30天卖出数量**/
		 public String		sp_id; 			/**商家id**/
		 public String		sp_name; 			/**商家名称**/
		
		/**
		 * One labelled row of the detail list that ProductDetailSubPage2 shows.
		 */
		public class Content
		{
			public String key;
			public String value;
		}
	}
		
}
