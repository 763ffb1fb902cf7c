/*
 * Payment input that groups the chosen products by seller, one CompanyInfo per seller.
 */
package com.jalrarex.master.shop.domain;

import java.io.Serializable;
import java.util.List;

public class PayInfo	implements Serializable
{
	public List<CompanyInfo> companyInfoList;	
}
