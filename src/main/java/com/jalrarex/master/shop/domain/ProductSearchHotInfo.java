/*
 * Hot-search reply: a ret status and a plain list of search words.
 */
package com.jalrarex.master.shop.domain;

import java.util.List;

public class ProductSearchHotInfo	{
	
	public int ret;
	public List<String> data;
}
