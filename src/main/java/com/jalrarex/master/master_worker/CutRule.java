/*
 * Labelled divider view that inflates view_cut_rule into this layout. It applies the cutRule
 * attributes textLabel and cutTextColor to its tv_label text view. It keeps no state after
 * construction.
 */
package com.jalrarex.master.master_worker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.master.R;

public class CutRule extends LinearLayout {

    /**
     * Inflates nothing; only the attribute constructor builds and styles the label.
     */
    public CutRule(Context context) {
        super(context);
    }

    public CutRule(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_cut_rule, this);
        TextView tk_cutRule = (TextView) view.findViewById(R.id.tv_label);
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.cutRule);
        // Attribute indices within the cutRule styleable
        String text = ta.getString(R.styleable.cutRule_textLabel);
        // Without cutTextColor the label falls back to gray 666666, and a missing textLabel leaves
        // the text null.
        int textColor = ta.getColor(R.styleable.cutRule_cutTextColor, getResources().getColor(R.color.color_font_gray_666666));
        tk_cutRule.setText(text);
        tk_cutRule.setTextColor(textColor);
    }

}
