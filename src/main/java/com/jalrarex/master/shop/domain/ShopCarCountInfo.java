/*
 * Cart count reply: a ret status plus the number of cart entries as a String.
 */
package com.jalrarex.master.shop.domain;

public class ShopCarCountInfo
{
	public int ret;
	public Data data;
	public class Data	{
		/**购物车条目**/
		public String num;
	}
}
