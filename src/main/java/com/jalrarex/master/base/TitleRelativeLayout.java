/*
 * Custom title bar. The attribute constructor inflates relativelayout_title into this layout,
 * finds its four child views, then reads the titleRelativeLayout styled attributes. These set the
 * title and right texts and show or hide the left image and right text. Getters return the child
 * views so callers can change them directly.
 */
package com.jalrarex.master.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.master.R;

/**
 * @brief 自定义标题布局
 */
public class TitleRelativeLayout extends RelativeLayout {

	private TextView tv_title, tv_right;

	private ImageView titleLeft;

	private ImageView imageView_right;

	/**
	 * Inflates nothing, so every child field stays null, the getters return null and setTitleText
	 * throws.
	 */
	public TitleRelativeLayout(Context context) {
		super(context);
	}

	public TitleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 获取布局管理器，然后获取xml文件
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflate.inflate(R.layout.relativelayout_title, this);

		tv_title = (TextView) v.findViewById(R.id.title_tv_textview);
		titleLeft = (ImageView) v.findViewById(R.id.title_iv_left);
		tv_right = (TextView) v.findViewById(R.id.title_tv_right);
		imageView_right = (ImageView) v.findViewById(R.id.title_im_right);
		// Runs after the lookups because init writes into tv_title, tv_right and titleLeft.
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// 获取自定义的属性集合
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.titleRelativeLayout);

		String titleText = array.getString(R.styleable.titleRelativeLayout_titleText);
		String titleRightText = array.getString(R.styleable.titleRelativeLayout_titleRightText);
		tv_title.setText(titleText);
		tv_right.setText(titleRightText);

		// Both default to true, so an attribute left out shows that view; isRight controls only
		// tv_right, never imageView_right.
		Boolean isLeft = array.getBoolean(R.styleable.titleRelativeLayout_isLeft, true);
		Boolean isRight = array.getBoolean(R.styleable.titleRelativeLayout_isRight, true);

		if (isLeft) {
			titleLeft.setVisibility(View.VISIBLE);
		} else {
			titleLeft.setVisibility(View.GONE);
		}
		if (isRight) {
			tv_right.setVisibility(View.VISIBLE);
		} else {
			tv_right.setVisibility(View.GONE);
		}

		// Returns the TypedArray for reuse; it must not be read after this.
		array.recycle();
	}


	public TextView getTitleText() {
		return tv_title;
	}
	
	public void setTitleText(String str) {
		this.tv_title.setText(str);
	}

	public ImageView getTitleLeft() {
		return titleLeft;
	}

	public TextView getTitleRight() {
		return tv_right;
	}
	public ImageView getImageViewRight() {
		return imageView_right;
	}
}
