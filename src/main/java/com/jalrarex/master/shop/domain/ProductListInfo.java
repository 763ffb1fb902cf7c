/*
 * Product list reply: a ret status and a list of product summaries with thumbnail, prices, slogan,
 * seller and sales count.
 */
package com.jalrarex.master.shop.domain;

import java.util.List;

public class ProductListInfo	{
	
	public int ret;
	public List<Data> data;
	
	public class Data	{
		public String	goods_id;	
		public String	mini_img;	
		public String 	goods_name;
		public String   market_price;
		public String	sell_price;	
		public String   ad_words;
		public String   sp_id;
	    public String   sales_count;	
	}
}
