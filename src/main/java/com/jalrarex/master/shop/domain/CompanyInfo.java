package com.jalrarex.master.shop.domain;

import java.io.Serializable;
import java.util.List;

/**
 * @see 在购物车和下单中显示的商家信息
 *
 */
public class CompanyInfo implements Serializable
{
	/**商家名称**/
	public String companyName;
	
	/**商家ID**/
	public String companyId;
	
	/**属于该商家的商品List**/
	public List<ProductInfo> productInfoList;
	
	/**是否被选中为支付**/
	public boolean isCheck;
}
