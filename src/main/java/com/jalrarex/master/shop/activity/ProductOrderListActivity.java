/*
 * Hosts the shop order list as three tabbed pages (all, awaiting payment, awaiting receipt) in an
 * IndicatorViewPager. The first page loads at start; the others load when selected while their
 * update flag is set. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * listens for payment results and for the refresh sent after an order is cancelled or confirmed,
 * and asks every page to update.
 */
package com.jalrarex.master.shop.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.jalrarex.master.R;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.shop.adapter.ProductDetailActivityPagerAdapter;
import com.jalrarex.master.shop.page.BasePage;
import com.jalrarex.master.shop.page.ProductOrderListSubPage;
import com.jalrarex.master.shop.ui.IndicatorViewPager;

import java.util.ArrayList;
import java.util.List;

public class ProductOrderListActivity extends BaseActivity implements View.OnClickListener, IndicatorViewPager.OnMyPagerChangeListener {
		
	private IndicatorViewPager productorderlist_activity_pager;
	private List<BasePage> pageList;
	/**
	 * These are the tab titles; their order matches pageList, whose pages are built with types 1,
	 * 2 and 3.
	 */
	private static String[] text = new String[]{"全部","待支付","待收货"};
	private OrderListBroadcastReceiver orderListBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productorderlist_activity_layout);
		
		initView();
		initData();
		initRecevier();
		setLoadingView2TopHeight(45*2);
	}
	
	private void initView() {
		productorderlist_activity_pager = (IndicatorViewPager)findViewById(R.id.productorderlist_activity_pager);

		productorderlist_activity_pager.setIndicatorHeight(3);
		productorderlist_activity_pager.setTitleTextSize(17);
		productorderlist_activity_pager.setTitleBackgroundColor(Color.WHITE);
		productorderlist_activity_pager.setIndicatorColor(Color.parseColor("#fa6700"));
		productorderlist_activity_pager.setTitleTextColor(Color.parseColor("#fa6700"),Color.parseColor("#666666"));
		productorderlist_activity_pager.setTitleTextBgColor(0,0);//设置选中和非选中背景
        
		pageList = new ArrayList<BasePage>();
		pageList.add(new ProductOrderListSubPage(this, 1));
		pageList.add(new ProductOrderListSubPage(this, 2));
		pageList.add(new ProductOrderListSubPage(this, 3));
		productorderlist_activity_pager.setOnMyPagerChangeListener(this);
		 
		 showTopView(true);
		 setTopTitleText("商城订单");
		 getTopLeftImageView().setOnClickListener(this);
	}
	
	private void initData() {
		// The adapter gets the same titles and page list, so tab i shows pageList.get(i). Page 0
		// is loaded directly and its flag cleared, so selecting it later does not load it again.
		productorderlist_activity_pager.setAdapter(text, new ProductDetailActivityPagerAdapter(this, text, pageList));
		pageList.get(0).initData();
		pageList.get(0).setUpdateFlag(false);
	}
	
	private void initRecevier() {
		orderListBroadcastReceiver = new OrderListBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_receiver_shop_pay_result");
		intentFilter.addAction("receiver_shoporder_refresh_result");
		registerReceiver(orderListBroadcastReceiver, intentFilter);
	}

	@Override
	public void onMyPageSelected(int position) {
		BasePage page = pageList.get(position);
		// A page loads only when its flag is set, then clears the flag, so switching back to an
		// already loaded tab sends no request.
		if ( page.getUpdateFlag() ) {
			page.initData();
			page.setUpdateFlag(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_iv_left: {
				finish();
				break;
			}
		}
	}
	
	class OrderListBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions lead to the same call on every page. The cast holds because pageList
			// only ever receives ProductOrderListSubPage instances.
			if ( "action_receiver_shop_pay_result".equals(intent.getAction()) ) {
				for (BasePage basePage : pageList) {
					((ProductOrderListSubPage)basePage).updateCurrentPage();
				}
			} else if ( "receiver_shoporder_refresh_result".equals(intent.getAction()) ) {
				for (BasePage basePage : pageList) {
					((ProductOrderListSubPage)basePage).updateCurrentPage();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers the case where initRecevier never ran; unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		if ( orderListBroadcastReceiver != null ) {
			unregisterReceiver(orderListBroadcastReceiver);
		}
	}

}
