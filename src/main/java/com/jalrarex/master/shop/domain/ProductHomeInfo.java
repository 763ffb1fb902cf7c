/*
 * Home page reply: a ret status plus one Data holding the advert list and the products grouped by
 * category. Each Category carries its name, its id and a list of Product summaries, with prices
 * and sales counts as Strings.
 */
package com.jalrarex.master.shop.domain;

import java.util.List;

public class ProductHomeInfo	{
	
	public int  ret;
	
	public Data data;
	
	 public class	Data	{
		 
		public List<Advert> ad;					/**首页广告**/
		
		public List<Category> Goods;			/**根据分类区分商品**/
		
		/**
		 * An advert carries only an id, a name and a link.
		 */
		public class Advert	{
			public String ad_id;				/**首页广告编号**/			
			public String ad_name;				/**首页广告名称**/
			public String ad_link;				/**广告链接**/
		}
		
		public class Category {
			
			public String categoryName;		    /**分类名**/
			public String categoryId;			/**分类Id**/
			
			public List<Product> goods;
			public class Product	{
				
				public String goods_id;				/**商品编号**/	
				public String goods_name;			/**商品名称**/
				public String mini_img;				/**商品图片**/
				public String ad_words;             /**宣传语**/
				public String sell_price;			/**商品单价**/
				public String sales_count;			/**商品销量**/
				public String market_price;         /**原价**/				
				public String sp_id;
			}
		}
	}	
}
