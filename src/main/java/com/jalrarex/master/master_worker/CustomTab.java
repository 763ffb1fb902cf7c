/*
 * Compound tab view inflated from view_custom_tab, holding an icon and a label. Attributes from
 * the customTab styleable set the label's text, color and size when the view is built from XML.
 * setCheckedStatus swaps the label color and the icon between a checked look and an unchecked
 * look. It also stores the flag so callers can read it back with getCheckedStatus.
 */
package com.jalrarex.master.master_worker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.master.R;

public class CustomTab extends LinearLayout {
    private ImageView imageView_icon;
    private TextView mTextView;
    private boolean isChecked;
    private int id;

    /**
     * Builds no child views: only the attribute constructor inflates the layout and fills the icon
     * and label fields that the other methods use.
     */
    public CustomTab(Context context) {
        super(context);
    }

    public CustomTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_custom_tab, this);

        imageView_icon = (ImageView) view.findViewById(R.id.imageView_icon);
        mTextView = (TextView) view.findViewById(R.id.textView);

        // Any customTab attribute left out falls back as follows: unchecked, gray 8f8f8f, null
        // text and size 14.
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.customTab);

        // Attribute indices within the customTab styleable
        isChecked = ta.getBoolean(R.styleable.customTab_checked,false);
        int textColor = ta.getColor(R.styleable.customTab_textColor, getResources().getColor(R.color.color_font_gray_8f8f8f));
        String text = ta.getString(R.styleable.customTab_text);
        // The value passes through setTextSize(float), so it is read as sp: 14 gives 14sp.
        int textSize = ta.getInt(R.styleable.customTab_textSize,14);

        mTextView.setTextColor(textColor);
        mTextView.setTextSize(textSize);
        mTextView.setText(text);

        if (isChecked){

        }
    }

    /**
     * Stores the flag, then restyles the tab. Checked gives orange text and icon_worker_xuanzhong;
     * unchecked gives gray 8f8f8f text and icon_worker_weixuanzhong. The icon is only chosen here,
     * not during inflation.
     */
    public void setCheckedStatus(boolean checked){
        this.isChecked = checked;
        if (isChecked){
            mTextView.setTextColor(getResources().getColor(R.color.color_font_orange));
            imageView_icon.setImageResource(R.drawable.icon_worker_xuanzhong);
        }else {
            mTextView.setTextColor(getResources().getColor(R.color.color_font_gray_8f8f8f));
            imageView_icon.setImageResource(R.drawable.icon_worker_weixuanzhong);
        }
    }
    public boolean getCheckedStatus(){
        return isChecked;
    }

    public void setmText(String mText) {
        this.mTextView.setText(mText);
    }
    public int getTabId() {
        return id;
    }
}
