/*
 * Displays the order management screen with two tabs, "进行中" and "已完成", each an OrderListFragment
 * created with "1" and "2" in the same order as the titles. onCreate sets the layout, finds the
 * views, then builds the pager adapter and binds the tab indicator to the pager before styling it.
 */
package com.jalrarex.master.order;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.TabPageIndicator;
import com.jalrarex.common.baseadapter.PagerFragmentBaseAdapter;
import com.jalrarex.master.R;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.order.fragment.OrderListFragment;

import java.util.ArrayList;
import java.util.List;

public class OrderListActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "OrderListActivity";
	private TabPageIndicator indicator;
	private ViewPager viewPager;
	/**
	 * Titles match listFragment by index, so the two must stay in the same order.
	 */
	private String[] titles = { "进行中" , "已完成" };
	private List<Fragment> listFragment;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order);
		initView();
		initData();
		// initFragment uses viewPager and indicator, so it must run after initView has looked them
		// up.
		initFragment();
		
	}

	private void initData() {
		
	}

	private void initView() {
		showTopView(true);
		setLoadingView2TopHeight(50);
		showLoadingView2();
		setTopTitleText(R.string.order_mgr);
		getTopLeftImageView().setOnClickListener(this);
		indicator = (TabPageIndicator) findViewById(R.id.order_list_indicator);
		viewPager = (ViewPager) findViewById(R.id.order_list_viewPager);
		viewPager.setPageMargin(AppUtil.dp2px(getApplicationContext(), 10));
	}

	private void initFragment() {
		listFragment = new ArrayList<>();
		listFragment.add(OrderListFragment.newInstance("1"));
		listFragment.add(OrderListFragment.newInstance("2"));
		PagerFragmentBaseAdapter adapter = new PagerFragmentBaseAdapter(getSupportFragmentManager(), titles, listFragment);
		viewPager.setAdapter(adapter);
		// The indicator is bound to the pager first and styled afterwards.
		indicator.setViewPager(viewPager);
		setTabPagerIndicator();
	}

	/**
	 * 设置tabPageIndicatio相关参数
	 */
	private void setTabPagerIndicator() {
		indicator.setIndicatorMode(TabPageIndicator.IndicatorMode.MODE_WEIGHT_NOEXPAND_NOSAME);// 一定要先设置模式
		// Every size here goes through dp2px, text size included, so it scales with screen
		// density.
		indicator.setDividerPadding(AppUtil.dp2px(getApplicationContext(), 10));
		indicator.setIndicatorColor(Color.parseColor("#fa6700"));// 设置指示器颜色
		indicator.setIndicatorHeight(AppUtil.dp2px(getApplicationContext(), 4));// 设置指示器高度
		indicator.setTextColorSelected(Color.parseColor("#fa6700"));// 设置选元素中文本颜色
		indicator.setTextColor(Color.parseColor("#666666"));// 设置未选中元素中文本颜色
		indicator.setTextSize(AppUtil.dp2px(getApplicationContext(), 16));// 设置元素中文本大小
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The top bar's left image closes the activity.
		case R.id.title_iv_left:
			finish();
			break;
		}
	}
}
