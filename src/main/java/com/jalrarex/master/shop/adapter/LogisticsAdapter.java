/*
 * Feeds a list with logistics records, inflating a fresh view_item_logistics row for every
 * position and filling its text and date from the record at that position. The first row gets the
 * theme colour, the icon_yuan1 icon and an invisible view1, so the top entry of the list stands
 * out from the rest.
 */
package com.jalrarex.master.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.master.R;
import com.jalrarex.master.base.SetForExpress;

import java.util.List;

public class LogisticsAdapter extends BaseAdapter {
    /**
     * Overwritten by every getView call, so it only ever holds the record most recently bound.
     */
    SetForExpress.record_ data = null;
    private List<SetForExpress.record_> datas;
    private LayoutInflater inflater;
    private Context context;

    public LogisticsAdapter(Context context, List<SetForExpress.record_> datas) {
        this.datas = datas;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list never asks for a row.
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        data = datas.get(position);
        View view = inflater.inflate(R.layout.view_item_logistics, null);
        TextView view1 = (TextView) view.findViewById(R.id.view1);
        TextView tv_conent = (TextView) view.findViewById(R.id.tv_conent);
        TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
        ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
        // ASCII square brackets become full-width ones, so "[Hub] signed" shows as "【Hub】 signed".
        tv_conent.setText(data.context.replace("[", "【").replace("]","】"));
        tv_date.setText(data.time);
        // Only the first row is restyled; because every row is freshly inflated, the other rows
        // keep the layout's defaults without being reset.
        if (position == 0) {
            view1.setVisibility(View.INVISIBLE);
            tv_conent.setTextColor(context.getResources().getColor(R.color.them_color));
            tv_date.setTextColor(context.getResources().getColor(R.color.them_color));
            iv_icon.setImageResource(R.drawable.icon_yuan1);
        }
        return view;
    }
}
