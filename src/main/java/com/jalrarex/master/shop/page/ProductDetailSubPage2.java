/*
 * Shows the second product-detail page: a list of key/value content rows from ProductDetailInfo.
 * setData stores the detail, and initData then gives the ListView a new adapter over data.content.
 */
package com.jalrarex.master.shop.page;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.jalrarex.master.R;
import com.jalrarex.master.shop.adapter.ProductDetailSubPage2LvAdapter;
import com.jalrarex.master.shop.domain.ProductDetailInfo;

public class ProductDetailSubPage2 extends BasePage
{
	private ListView productdetail_activity_page2_lv;
	private  ProductDetailInfo			 productDetailInfo;
	
	public ProductDetailSubPage2(Context context)
	{
		super(context);
	}

	@Override
	public void initView()
	{
		view = View.inflate(context, R.layout.productdetail_subpage2_layout, null);
		
		productdetail_activity_page2_lv = (ListView) view.findViewById(R.id.productdetail_activity_page2_lv);
	}

	@Override
	public void initData()
	{
		// With null or empty content no adapter is set, so the list keeps any earlier adapter. A
		// null detail or null data throws here.
		if(productDetailInfo.data.content != null && productDetailInfo.data.content.size() > 0)
			productdetail_activity_page2_lv.setAdapter(new ProductDetailSubPage2LvAdapter(context, productDetailInfo.data.content));
		
	}

	public void setData(ProductDetailInfo productDetailInfo)
	{
		this.productDetailInfo = productDetailInfo;
	}
	
}
