/*
 * Product line carried inside CompanyInfo and serialized with it for the cart and ordering. Price,
 * count and stock are Strings, and isCheck starts false.
 */
package com.jalrarex.master.shop.domain;

import java.io.Serializable;

public class ProductInfo	implements Serializable
{
	public ProductInfo(){ 	
		isCheck	= false;
	}

	
	public String productImageUrl;
	
	public String productName;
	
	public String productPrice;
	
	public String productId;
	
	public String productNumber;

	/**是否已经收藏**/
	public boolean productCollectionFlag;
	
	/**所属商家ID**/
	public String productCompanyId;
	
	public String productCompanyName;
	/**是否选中**/
	public boolean isCheck;
	
	public String productInstock;		/**库存,只供显示**/
}
