/*
 * Shows the shop home screen: a rolling advert banner with dots, a list of category sections each
 * holding a goods grid, four quick-entry buttons, a search field and a cart badge. initData first
 * draws whatever home JSON was last saved in the local Cache table, then requests fresh data; a
 * reply with ret 0 is saved back to that table and redrawn. The request repeats each time
 * onUserVisible fires, and the cart badge is refreshed on every onResume. Every wired click checks
 * login first and sends logged-out users to LoginActivity. Scrolling past 10 pixels switches the
 * title bar from a transparent style to an opaque one.
 */
package com.jalrarex.master.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.account.LoginActivity;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.BaseFragment;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.greendao.Cache;
import com.jalrarex.master.greendao.CacheService;
import com.jalrarex.master.greendao.DbUtil;
import com.jalrarex.master.shop.adapter.ShopFragMentGvAdapter;
import com.jalrarex.master.shop.domain.ProductHomeInfo;
import com.jalrarex.master.shop.domain.ShopCarCountInfo;
import com.jalrarex.master.shop.ui.GybsScrollView;
import com.jalrarex.master.shop.ui.MyGridView;
import com.jalrarex.master.shop.ui.RollViewPager;
import com.jalrarex.master.shop.utils.GsonTools;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 商城Fragment
 */
public class ShopFragment extends BaseFragment implements View.OnClickListener, GybsScrollView.ScrollViewListener {
	private final String TAG = "ShopFragment";
	private RollViewPager fragment_shop_rv;
	private EditText fragment_shop_et;
	private TextView fragment_shop_tv1, fragment_shop_tv2, fragment_shop_tv3, fragment_shop_tv4, fragment_shop_cart_count;
	private ImageView fragment_shop_cart, fragment_shop_title_search_iv;
	private LinearLayout fragment_shop_ll, fragment_shop_title_ll, fragment_shop_title_search_ll;
	private LinearLayout fragment_shop_ll_dots;
	private GybsScrollView fragment_shop_sv;
	
	/**
	 * Reused across redraws; updateUI clears it before refilling, so the banner never keeps links
	 * from an older response.
	 */
	private ArrayList<String> advertList=new ArrayList<String>();
	/**
	 * Value of the CACHE_TYPE column that identifies this screen's single cached row.
	 */
	private final String CacheTypeStr="ShopFragment";
	/**
	 * Assigned in initView and read by saveCache and getCache, so those must not run before
	 * initView.
	 */
	private CacheService cacheService;
	
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_shop);
		fragment_shop_cart= (ImageView) getViewById(R.id.fragment_shop_cart);
		fragment_shop_et= (EditText) getViewById(R.id.fragment_shop_et);
		fragment_shop_rv= (RollViewPager) getViewById(R.id.fragment_shop_rv);
		fragment_shop_ll_dots= (LinearLayout) getViewById(R.id.fragment_shop_ll_dots);
		fragment_shop_tv1= (TextView) getViewById(R.id.fragment_shop_tv1);
		fragment_shop_tv2= (TextView) getViewById(R.id.fragment_shop_tv2);
		fragment_shop_tv3= (TextView) getViewById(R.id.fragment_shop_tv3);
		fragment_shop_tv4= (TextView) getViewById(R.id.fragment_shop_tv4);
		fragment_shop_ll= (LinearLayout) getViewById(R.id.fragment_shop_ll);
		fragment_shop_cart_count= (TextView) getViewById(R.id.fragment_shop_cart_count);
		fragment_shop_title_ll= (LinearLayout) getViewById(R.id.fragment_shop_title_ll);
		fragment_shop_title_search_iv= (ImageView) getViewById(R.id.fragment_shop_title_search_iv);
		fragment_shop_sv= (GybsScrollView) getViewById(R.id.fragment_shop_sv);
		fragment_shop_title_search_ll= (LinearLayout) getViewById(R.id.fragment_shop_title_search_ll);
		cacheService = DbUtil.getCacheService();
	}

	@Override
	protected void initEvent() {
		fragment_shop_cart.setOnClickListener(this);
		fragment_shop_tv1.setOnClickListener(this);
		fragment_shop_tv2.setOnClickListener(this);
		fragment_shop_tv3.setOnClickListener(this);
		fragment_shop_tv4.setOnClickListener(this);
		fragment_shop_et.setOnClickListener(this);
		// Relies on every view field having been assigned in initView.
		fragment_shop_sv.setScrollViewListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// The cached copy is drawn first so the screen has content while the network request is
		// pending; a successful reply then rebuilds the same views.
		initCache();
		initData();
	}
	
	@Override
	protected void onUserVisible() {
		initData();
	}
	private void initData() {
		RequestParams params = new RequestParams();
		// A user with no data object sends an empty user_id instead of failing; user_type is
		// always "2".
		params.put("user_id", (AccountManager.getInstance().getUser().data ==null)?"":AccountManager.getInstance().getUser().data.mstid);
		params.put("user_type", "2");
		RequestClient.request(Constant.REQUEST_GET, C.php.PRODUCT_HOME_DATA, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						LogUtil.d(TAG, "content: " + content);
						try {
							ProductHomeInfo productHomeInfo=GsonTools.changeGsonToBean(content,ProductHomeInfo.class);
							// Only ret 0 replies are cached and drawn, so an error reply leaves
							// the screen and the cache as they were.
							if(productHomeInfo.ret==0){
								// Saved before drawing so the next initCache shows this response.
								saveCache(content);
								updateUI(productHomeInfo);
							}
						} catch (JsonSyntaxException e) {
							
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						
					}

				});
	}
	
	/**
	 * getCache returns an empty string when no row exists, which skips parsing; any exception,
	 * including a corrupt cached JSON, is only printed, leaving the screen empty until the network
	 * reply arrives.
	 */
	private void initCache(){
		try{
			String content=getCache();
			if(content.length()>0){
				ProductHomeInfo productHomeInfo=GsonTools.changeGsonToBean(content,ProductHomeInfo.class);
				if(productHomeInfo.ret==0){
					updateUI(productHomeInfo);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void saveCache(String json){
		Cache relationCache;
		// Only the first matching row is updated, which keeps one row per CacheTypeStr instead of
		// adding a row on every save.
		List<Cache> relationCacheList = cacheService.query("where CACHE_TYPE = ?", CacheTypeStr);
		if (relationCacheList == null || relationCacheList.size() <= 0) {
			// No row yet: a new one is built with this screen's type and the JSON.
			relationCache = new Cache(null,json,CacheTypeStr);
		} else {
			relationCache = relationCacheList.get(0);
			relationCache.setCacheJson(json);
		}
		cacheService.saveOrUpdate(relationCache);
	}
	
	private String getCache(){
		List<Cache> relationCacheList = cacheService.query("where CACHE_TYPE = ?", CacheTypeStr);
		if (relationCacheList == null || relationCacheList.size() <= 0) {
			return "";
		}
		// With several matching rows, the first one returned is used, matching the row saveCache
		// updates.
		return relationCacheList.get(0).getCacheJson();
	}
	
	/**
	 * The banner and the category list are updated independently: a null or empty list leaves that
	 * part as it was drawn before. For example, three adverts give three image links, three dots
	 * and a started roll. data.data must be non-null here.
	 */
	private void updateUI(ProductHomeInfo data){
		if(data.data.ad!=null && data.data.ad.size()>0){
			advertList.clear();
			for(ProductHomeInfo.Data.Advert advert:data.data.ad){
				advertList.add(advert.ad_link);
			}
			fragment_shop_rv.setIntentImageList(advertList);
			fragment_shop_rv.setDots(advertList.size(), fragment_shop_ll_dots);
			fragment_shop_rv.startRoll();
		}
		if(data.data.Goods!=null && data.data.Goods.size()>0){
			// Required because updateUI runs once for the cache and again for each network reply;
			// without clearing, category sections would be appended twice or more.
			fragment_shop_ll.removeAllViews();
			for(final ProductHomeInfo.Data.Category category:data.data.Goods){
				View categoryView = View.inflate(context, R.layout.fragment_shop_category, null);
				TextView gorycateName = (TextView) categoryView.findViewById(R.id.fragment_shop_gorycate_name);
				gorycateName.setText(category.categoryName);
				// The category is captured as final so each "more" link opens its own category id
				// and name.
				categoryView.findViewById(R.id.fragment_shop_gorycate_more).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(context, ProductListActivity.class);
						// Login is checked when the link is clicked, not when the section is
						// built, so logging in later takes effect without a redraw.
						if(!AccountManager.getInstance().getLoginStatus()){
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);	
						}else{
							intent.setClass(context, ProductListActivity.class);
							intent.putExtra("cateGoryType", "SearchCategory");
							intent.putExtra("categoryId", category.categoryId);
							intent.putExtra("categoryName", category.categoryName);
							startActivity(intent);
						}
					}
				});
				MyGridView gorycategv = (MyGridView) categoryView.findViewById(R.id.fragment_shop_gorycate_gv);
				ShopFragMentGvAdapter gvAdapter = new ShopFragMentGvAdapter(context, category.goods);
				gorycategv.setAdapter(gvAdapter);
				fragment_shop_ll.addView(categoryView);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		// The same login gate applies to all six wired views before any target is chosen.
		if(!AccountManager.getInstance().getLoginStatus()){
			intent.setClass(getActivity(), LoginActivity.class);
			startActivity(intent);	
		}else{
			switch (v.getId()) {
			// The first three buttons open the product list with the HomeCategory type and fixed
			// ids "1", "2" and "3" plus display names; the other views open screens without
			// extras.
			case R.id.fragment_shop_tv1:
				intent.setClass(getActivity(), ProductListActivity.class);
				intent.putExtra("cateGoryType", "HomeCategory");
				intent.putExtra("categoryId", "1");
				intent.putExtra("categoryName","整机");
				break;
			case R.id.fragment_shop_tv2:
				intent.setClass(getActivity(), ProductListActivity.class);
				intent.putExtra("cateGoryType", "HomeCategory");
				intent.putExtra("categoryId", "2");
				intent.putExtra("categoryName","配件");
				break;
			case R.id.fragment_shop_tv3:
				intent.setClass(getActivity(), ProductListActivity.class);
				intent.putExtra("cateGoryType", "HomeCategory");
				intent.putExtra("categoryId", "3");
				intent.putExtra("categoryName","保养");
				break;
			case R.id.fragment_shop_tv4:
				intent.setClass(getActivity(), ProductCollectionActivity.class);
				break;
			case R.id.fragment_shop_et:
				intent.setClass(getActivity(), SearchActivity.class);
				break;
			case R.id.fragment_shop_cart:
				intent.setClass(getActivity(), ShoppingCartActivity.class);
				break;
			default:
				break;
			}
			startActivity(intent);
		}
	}
	
	@SuppressWarnings("unused")
	private void test() {
		String json = ShopUtils.readAssetFile(context, "product_home_data_test.json");
		ProductHomeInfo productHomeinfo = GsonTools.changeGsonToBean(json, ProductHomeInfo.class);
		updateUI(productHomeinfo);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logged-out users always see the badge hidden; logged-in users get a fresh count on each
		// resume.
		if(AccountManager.getInstance().getLoginStatus()){
			getShopCarNum();
		}else{
			fragment_shop_cart_count.setVisibility(View.GONE);
		}
	}
	
	private void getShopCarNum() {
		RequestParams params = new RequestParams();
		params.put("user_id", (AccountManager.getInstance().getUser().data ==null)?"":AccountManager.getInstance().getUser().data.mstid);
		params.put("user_type", "2");
		RequestClient.request(Constant.REQUEST_GET, C.php.SHOPCAR_COUNT, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						try {
							ShopCarCountInfo shopCarCountInfo = GsonTools.changeGsonToBean(content, ShopCarCountInfo.class);
							if (shopCarCountInfo.ret == 0) {
								// The badge only toggles visibility; no count text is set. "0" or
								// an empty num hides it, "3" shows it. A non-numeric num throws,
								// is caught below and leaves the badge unchanged.
								if(!TextUtils.isEmpty(shopCarCountInfo.data.num) && Integer.parseInt(shopCarCountInfo.data.num)>0){
									fragment_shop_cart_count.setVisibility(View.VISIBLE);
								}else{
									fragment_shop_cart_count.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {

						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						
					}

				});
	}

	@Override
	public void onScrollChanged(GybsScrollView scrollView, int l, int t, int oldl, int oldt) {
		// Uses the view's current scroll rather than the t argument; at 11 pixels the bar turns
		// orange with a gray hint, at 10 or less it returns to transparent with a white hint. All
		// four views are restyled on every scroll event.
		if (scrollView.getScrollY() > 10) {
			fragment_shop_title_ll.setBackgroundColor(getResources().getColor(R.color.color_font_orange));
			fragment_shop_title_search_iv.setImageResource(R.drawable.icon_shousuo_shousuo);
			fragment_shop_et.setHintTextColor(getResources().getColor(R.color.color_font_gray_8f8f8f));
			fragment_shop_title_search_ll.setBackgroundResource(R.drawable.fragment_shop_ll_bg);
		} else {
			fragment_shop_title_ll.setBackgroundColor(getResources().getColor(R.color.transparent));
			fragment_shop_title_search_iv.setImageResource(R.drawable.icon_shangcheng_shousuo);
			fragment_shop_et.setHintTextColor(getResources().getColor(R.color.color_font_white));
			fragment_shop_title_search_ll.setBackgroundResource(R.drawable.fragment_shop_ll_transparent_bg);
		}
	}
}
