/*
 * Shows the first page of a product's detail: a rolling image banner, name, slogan, sale price,
 * struck-through market price, seller name and a count selector. The view is built in initView
 * from the base constructor. setData must then supply a ProductDetailInfo with non-null data
 * before initData fills the widgets. The count selector calls back into this page, which caps
 * additions at the stock count. getProductInfo and getPayInfo read the chosen count and the held
 * detail to build the objects used for adding to the cart or buying directly.
 */
package com.jalrarex.master.shop.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.master.R;
import com.jalrarex.master.base.activity.ImageArrayBrowserActivity;
import com.jalrarex.master.shop.domain.CompanyInfo;
import com.jalrarex.master.shop.domain.PayInfo;
import com.jalrarex.master.shop.domain.ProductDetailInfo;
import com.jalrarex.master.shop.domain.ProductInfo;
import com.jalrarex.master.shop.ui.NumSelector;
import com.jalrarex.master.shop.ui.RollViewPager;
import com.jalrarex.master.shop.utils.ShopUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailSubPage1 extends BasePage implements NumSelector.OnNumItemClickListener
{
	private  RollViewPager 			 productdetail_activity_page1_rv;
	private	 LinearLayout 				 productdetail_activity_page1_ll_dots;
	private  TextView					 productdetail_activity_page1_name;
	private  TextView                    productdetail_activity_page1_propaganda;
	private  TextView					 productdetail_activity_page1_price;
	private  TextView					 productdetail_activity_page1_commanyname;
	private  NumSelector				 productdetail_activity_page1_numselector;
	private  TextView  				     productdetail_activity_page1_originalprice;
	/**
	 * Holds the banner image URLs. It is cleared and refilled on every banner load, so repeated
	 * initData calls don't pile up entries.
	 */
	private  ArrayList<String>			 advertList;
	private  LinearLayout 				 productdetail_activity_page1_shopnum_ll;//商品数量层
		
	/**
	 * Set only through setData. initData, the add listener and getProductInfo dereference it
	 * without a null check, so setData must come first.
	 */
	private  ProductDetailInfo			 productDetailInfo;
	public ProductDetailSubPage1(Context context)
	{
		super(context);
	}

	@Override
	public void initView()
	{
		view = View.inflate(context, R.layout.productdetail_subpage1_layout, null);
		
		productdetail_activity_page1_rv = (RollViewPager) view.findViewById(R.id.productdetail_activity_page1_rv);
		
		productdetail_activity_page1_ll_dots = (LinearLayout) view.findViewById(R.id.productdetail_activity_page1_ll_dots);
		
		productdetail_activity_page1_name = (TextView) view.findViewById(R.id.productdetail_activity_page1_name);
		
		productdetail_activity_page1_propaganda = (TextView) view.findViewById(R.id.productdetail_activity_page1_propaganda);
		
		productdetail_activity_page1_price= (TextView) view.findViewById(R.id.productdetail_activity_page1_price);
		
		productdetail_activity_page1_commanyname= (TextView) view.findViewById(R.id.productdetail_activity_page1_commanyname);
		
		productdetail_activity_page1_numselector= (NumSelector) view.findViewById(R.id.productdetail_activity_page1_numselector);	
		
		productdetail_activity_page1_originalprice=(TextView) view.findViewById(R.id.productdetail_activity_page1_originalprice);	
		
		productdetail_activity_page1_shopnum_ll=(LinearLayout) view.findViewById(R.id.productdetail_activity_page1_shopnum_ll);	
		
		//设置原价文字中间画横线
		productdetail_activity_page1_originalprice.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG); 
		productdetail_activity_page1_originalprice.getPaint().setAntiAlias(true);
		
		//给按钮单独添加监听器
		productdetail_activity_page1_numselector.setOnNumItemClickListener(this);
		
		//初始化存放轮播图数据
		advertList	= new ArrayList<String>();
	}

	@Override
	public void initData()
	{
		// The banner is set up only when there is at least one image. Otherwise the banner keeps
		// whatever it had, and no click listener is attached.
		if(productDetailInfo.data.ad_img != null && productDetailInfo.data.ad_img.size() > 0)
		{
			advertList.clear();
			
			advertList.addAll(productDetailInfo.data.ad_img);
			productdetail_activity_page1_rv.setIntentImageList(advertList);
			productdetail_activity_page1_rv.setDots(advertList.size(), productdetail_activity_page1_ll_dots);
			productdetail_activity_page1_rv	.startRoll();
			
			// A tap opens the image browser with every banner URL, converted to String[] by
			// arrayConvert, plus the position the banner reports as the start index.
			productdetail_activity_page1_rv	.setOnClickItemListener(new RollViewPager.OnClickItemListener() {
				
				@Override
				public void onItemClick(int position)
				{
					Intent photoIntent = new Intent(context, ImageArrayBrowserActivity.class);
					photoIntent.putExtra("urls", arrayConvert(productDetailInfo.data.ad_img));
					photoIntent.putExtra("index", position);
					context.startActivity(photoIntent);
				}
			});
		
		}
		
		productdetail_activity_page1_name.setText(productDetailInfo.data.goods_name);
		
		productdetail_activity_page1_propaganda.setText(productDetailInfo.data.ad_words);
		
		productdetail_activity_page1_price.setText("¥" + ShopUtils.getFormatPrice(productDetailInfo.data.sell_price));
		
		productdetail_activity_page1_commanyname.setText("商家  " + productDetailInfo.data.sp_name);
		
		// The original price line appears only when market_price is non-empty; otherwise it is
		// removed from the layout with GONE.
		if(!TextUtils.isEmpty(productDetailInfo.data.market_price))
		{	
			productdetail_activity_page1_originalprice.setVisibility(View.VISIBLE);
			productdetail_activity_page1_originalprice.setText("¥" + ShopUtils.getFormatPrice(productDetailInfo.data.market_price));
		}
		else
		{
			productdetail_activity_page1_originalprice.setVisibility(View.GONE);
		}
		
	}

	 /**
     * @see 将ArrayList类型的数组数据转下String[] 类型的
     * @return	
     * */
    public String[] arrayConvert(List<String> arrayList)
    {
    	// A null list gives null rather than an empty array. Otherwise each element is copied in
    	// order, so [a, b] becomes {a, b}.
    	String[] strs = null;
    	if(arrayList == null)
    	{
    		return strs;
    	}
    	strs = new String[arrayList.size()];
    	for(int i = 0; i < arrayList.size(); i++)
    	{
    		strs[i] = arrayList.get(i);
    	}
    	return strs;
    }

	@Override
	public void OnNumItemAccClick(NumSelector view, int number) 
	{
		// Decrement simply sets the shown number minus one; this method applies no lower limit of
		// its own.
		view.setBuyNumber(number-1);
	}

	@Override
	public void OnNumItemAddClick(NumSelector view, int number)
	{

		// store_count is parsed on every add click, so a null or non-numeric value throws
		// NumberFormatException here. With store_count 5, a shown count of 4 becomes 5. At 5, a
		// toast reports that stock has run out and the count stays 5.
		int currNum = Integer.parseInt(productDetailInfo.data.store_count);
		
		if(number >= currNum)
		{
			ShopUtils.showToast(context, "库存不足,无法继续添加");
		}
		else
		{
			view.setBuyNumber(number + 1);
		}
	}

	public void setData(ProductDetailInfo productDetailInfo)
	{
		// Only stores the reference; call initData afterwards to show it.
		this.productDetailInfo = productDetailInfo;
	}
	
	/**
	 * @see 隐藏商品数量层
	 * */
	public void hideShopNumLL()
	{
		productdetail_activity_page1_shopnum_ll.setVisibility(View.GONE);
		
	}
	
	/**
	 * @see 获取该商品的商品信息,主要用于加入购物车和直接购买
	 * */
	public ProductInfo getProductInfo()
	{
		 // Only the product id and the selected count are filled in; the name, price, image and
		 // seller fields stay null and isCheck stays false.
		 ProductInfo productInfo = new ProductInfo();
		 
		 productInfo.productId	  = productDetailInfo.data.goods_id;
		 
		 productInfo.productNumber = String.valueOf(productdetail_activity_page1_numselector.getBuyNumber());
		
		 return productInfo;
	}
		
	/**
	 * Wraps this single product in one CompanyInfo inside a PayInfo, giving direct buying the same
	 * seller-grouped shape as other payments. companyId and isCheck are left unset.
	 */
	public PayInfo	getPayInfo()	{
		
		// Returns null when no detail or no data is held, so callers must check the result before
		// using it.
		if(productDetailInfo != null && productDetailInfo.data != null)
		{
			PayInfo payInfo = new PayInfo();
			List<CompanyInfo> companyInfoList = new ArrayList<CompanyInfo>();
			CompanyInfo companyInfo = new CompanyInfo();
			companyInfo.companyName = productDetailInfo.data.sp_name;
			
			companyInfo.productInfoList = new ArrayList<ProductInfo>();
			
			
			ProductInfo productInfo	= new ProductInfo();
			productInfo.productName = productDetailInfo.data.goods_name;
			productInfo.productId = productDetailInfo.data.goods_id;
			productInfo.productNumber = String.valueOf(productdetail_activity_page1_numselector.getBuyNumber());
			productInfo.productImageUrl = productDetailInfo.data.mini_img;
			productInfo.productPrice    = productDetailInfo.data.sell_price;
		
			
			companyInfo.productInfoList.add(productInfo);
			companyInfoList.add(companyInfo);
			payInfo.companyInfoList	= companyInfoList;
			return payInfo;
			
		}	
		else
		{	
			return null;	
		}
	}
}
