/*
 * Feeds a list widget with rows that show a bank name from the given list and an icon picked by
 * the row's position. Rows are inflated from bank_item once and then recycled through convertView,
 * with a ViewHolder kept in the view's tag. The icon mapping is fixed in code, so the order of
 * names in the list must match the order of drawables in getView.
 */
package com.jalrarex.master.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.master.R;

import java.util.List;

public class BankAdapter extends BaseAdapter {

    private List<String> list;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Instance field reused across getView calls rather than a local; it only holds the holder of
     * the row currently being bound.
     */
    ViewHolder holder = null;

    public BankAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.bank_item, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // These lookups run on every call, including for recycled rows whose holder already has
        // its views.
        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_bank_name);
        holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_bank_icon);
        holder.tv_name.setText(list.get(position));

        // Icons follow list position, not the name: index 0 gets the first drawable, and so on up
        // to index 9; positions 10 and above set no icon.
        switch (position) {
            case 0:
                holder.iv_icon.setImageResource(R.drawable.icon_yh_gongshang);
                break;
            case 1:
                holder.iv_icon.setImageResource(R.drawable.icon_yh_nongye);
                break;
            case 2:
                holder.iv_icon.setImageResource(R.drawable.icon_yh_jianshe);
                break;
            case 3:
                holder.iv_icon.setImageResource(R.drawable.icon_yh_youzhengchuxu);
                break;
            case 4:
                holder.iv_icon.setImageResource(R.drawable.icon_yh_zhongguo);
                break;
            case 5:
                holder.iv_icon.setImageResource(R.drawable.icon_yh_zhaoshang);
                break;
            case 6:
                holder.iv_icon.setImageResource(R.drawable.icon_yh_jiaotong);
                break;
            case 7:
                holder.iv_icon.setImageResource(R.drawable.icon_yh_guangda);
                break;
            case 8:
                holder.iv_icon.setImageResource(R.drawable.icon_yh_pingan);
                break;
            case 9:
                holder.iv_icon.setImageResource(R.drawable.icon_yh_minsheng);
                break;
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // A null list yields an empty adapter instead of throwing.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView tv_name;
        ImageView iv_icon;
    }
}
