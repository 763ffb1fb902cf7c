/*
 * Selectable comment label that inflates view_worker_comment. It styles its ll_comment container
 * and reputation text as checked (textview_style_29px background, orange text) or unchecked
 * (textview_style_ddd29px background, gray text). The sign icon takes one of four drawables,
 * chosen by the checked flag together with a second flag passed to setChecked. The starting
 * checked value comes from the workerComment ischecked attribute. Later changes go through
 * setChecked, which stores the flag before picking the icon so that the icon matches the new
 * state.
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

public class WorkerCommentLabel extends LinearLayout {
    /**
     * Boxed flag set by initView and setChecked; the one-argument constructor leaves it null.
     */
    private Boolean checked;
    private TextView tv_workerReputation;
    private ImageView iv_workerSign;
    private LinearLayout linearLayout;

    public WorkerCommentLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_worker_comment, this);

        // Looked up on this view rather than on the inflated one. That is equivalent here: inflate
        // with this as a non-null root attaches the layout and returns this, so both searches
        // cover the same tree.
        linearLayout = (LinearLayout) findViewById(R.id.ll_comment);
        tv_workerReputation = (TextView) view.findViewById(R.id.tv_worker_reputation);
        iv_workerSign = (ImageView) view.findViewById(R.id.iv_worker_sign);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.workerComment);

        // Attribute index within the workerComment styleable
        checked = ta.getBoolean(R.styleable.workerComment_ischecked,false);

        if (checked){
            linearLayout.setBackgroundResource(R.drawable.textview_style_29px);
            tv_workerReputation.setTextColor(getResources().getColor(R.color.color_font_orange));
        }else {
            linearLayout.setBackgroundResource(R.drawable.textview_style_ddd29px);
            tv_workerReputation.setTextColor(getResources().getColor(R.color.color_font_gray_8f8f8f));
        }
    }

    public WorkerCommentLabel(Context context) {
        super(context);
    }

    public void setTv_workerReputation(String reputation) {
        this.tv_workerReputation.setText(reputation);
    }

    /**
     * Order matters: checked is assigned before setIv_workerSign reads it, so the icon and the
     * background reflect the same new state.
     */
    public void setChecked(Boolean checked,Boolean isDin) {
        this.checked = checked;
        this.setIv_workerSign(isDin);
        if (checked){
            linearLayout.setBackgroundResource(R.drawable.textview_style_29px);
            tv_workerReputation.setTextColor(getResources().getColor(R.color.color_font_orange));
        }else {
            linearLayout.setBackgroundResource(R.drawable.textview_style_ddd29px);
            tv_workerReputation.setTextColor(getResources().getColor(R.color.color_font_gray_8f8f8f));
        }
    }
    public boolean getCheckedStatus(){
        return this.checked;
    }

    /**
     * Four cases: is and checked gives icon_ding, is alone gives icon_huiding, checked alone gives
     * icon_caidianliang, and neither gives icon_huicai. It reads the checked field, so it must run
     * after that field is set.
     */
    public void setIv_workerSign(Boolean is) {
        if (is) {
            if (checked) {
                iv_workerSign.setImageResource(R.drawable.icon_ding);
            } else {
                iv_workerSign.setImageResource(R.drawable.icon_huiding);
            }
        } else {
            if (checked) {
                iv_workerSign.setImageResource(R.drawable.icon_caidianliang);
            } else {
                iv_workerSign.setImageResource(R.drawable.icon_huicai);
            }
        }
    }
}
