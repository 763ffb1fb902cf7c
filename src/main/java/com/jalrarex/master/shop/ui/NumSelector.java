/*
 * Inflates a minus, count and plus layout into itself and keeps buyNumber in step with the middle
 * text through setBuyNumber. Taps go through onClick to OnNumItemClickListener carrying the count
 * as it stands at that moment. Minus is held back at a count of 1 while accEnable is set.
 */
package com.jalrarex.master.shop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.master.R;

/**
 * 数量选择器: 减号、数量、加号。点击只通知监听器, 显示的数量由调用者通过setBuyNumber修改。
 */
public class NumSelector extends LinearLayout implements View.OnClickListener {

	private TextView number_selector_tv_1; // 减
	private TextView number_selector_tv_2; // 数量
	private TextView number_selector_tv_3; // 加

	/**
	 * Starts at 1, which init shows. setBuyNumber stores and shows any int as given, including 0
	 * or a negative value.
	 */
	private int buyNumber = 1;
	/**
	 * While true (the default) minus is not reported at a count of 1 or less, so a listener that
	 * just sets count-1 never goes below 1. With false every minus tap is reported, letting the
	 * caller offer a delete at 1.
	 */
	private boolean accEnable = true;
	private OnNumItemClickListener onNumItemClickListener;

	public NumSelector(Context context) {
		super(context);
		init(context);
	}

	public NumSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Inflating with this as the root attaches the layout's children to this LinearLayout, so
		// the findViewById calls below find them.
		View.inflate(context, R.layout.number_selector_layout, this);
		number_selector_tv_1 = (TextView) findViewById(R.id.number_selector_tv_1);
		number_selector_tv_2 = (TextView) findViewById(R.id.number_selector_tv_2);
		number_selector_tv_3 = (TextView) findViewById(R.id.number_selector_tv_3);
		number_selector_tv_1.setOnClickListener(this);
		number_selector_tv_3.setOnClickListener(this);
		// This call must come after the lookups because setBuyNumber writes to the middle
		// TextView.
		setBuyNumber(buyNumber);
	}

	public void setBuyNumber(int number) {
		buyNumber = number;
		number_selector_tv_2.setText(String.valueOf(number));
	}

	public int getBuyNumber() {
		return buyNumber;
	}

	public void setAccEnable(boolean enable) {
		accEnable = enable;
	}

	public void setOnNumItemClickListener(OnNumItemClickListener listener) {
		onNumItemClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Without a listener, taps on either button do nothing.
		if (onNumItemClickListener == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.number_selector_tv_1:
				// For example, at a count of 1 with accEnable true a minus tap is dropped; with
				// false the listener receives 1.
				if (accEnable && buyNumber <= 1) {
					return;
				}
				onNumItemClickListener.OnNumItemAccClick(this, buyNumber);
				break;
			case R.id.number_selector_tv_3:
				// Plus has no upper limit here, so any cap must come from the listener.
				onNumItemClickListener.OnNumItemAddClick(this, buyNumber);
				break;
		}
	}

	public interface OnNumItemClickListener {
		/** 点击减号, number为当前显示的数量 */
		void OnNumItemAccClick(NumSelector view, int number);

		/** 点击加号, number为当前显示的数量 */
		void OnNumItemAddClick(NumSelector view, int number);
	}
}
