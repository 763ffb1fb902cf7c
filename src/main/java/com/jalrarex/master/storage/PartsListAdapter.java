/*
 * Binds a list of Parts to rows that show the name, the price with a yuan sign and a picture,
 * reusing row views through a ViewHolder kept in each view's tag. The isSelect flag, fixed at
 * construction, chooses how a row behaves. When it is false, tapping a row opens AddPartsActivity
 * with the part and the adapter's Tag. When it is true, that tap does nothing, and a visible add
 * button passes the part to the registered OnClickAddPartsListener. The list is shared with the
 * caller and is refilled through replaceItems or appendItems.
 */
package com.jalrarex.master.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.ImageLocal;
import com.jalrarex.master.R;
import com.maxwin.view.XListView;

import java.util.LinkedList;
import java.util.List;

public class PartsListAdapter extends BaseAdapter {

    /**
     * Reassigned on every getView call, so it only refers to the row being bound at that moment.
     */
    ViewHolder holder = null;
    private Context context;
    private LayoutInflater inflater;
    private LinkedList<PartsInfo.Parts> partsList;
    /**
     * Lock that replaceItems and appendItems hold around addAll.
     */
    private Object object;
    private String Tag;
    private OnClickAddPartsListener onClickAddPartsListener;
    private boolean isSelect;

    /**
     * Tag is forwarded as activity_tag, and "StorageManageActivity" opens the edit mode. partsList
     * is kept by reference, so replaceItems and appendItems change the caller's list.
     */
    public PartsListAdapter(Context context, LinkedList<PartsInfo.Parts> partsList, String Tag, boolean isSelect) {
        this.context = context;
        this.partsList = partsList;
        this.Tag = Tag;
        object = new Object();
        inflater = LayoutInflater.from(context);
        this.isSelect=isSelect;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PartsInfo.Parts partsInfo = partsList.get(position);
        // convertView is null only for a new row. A recycled row carries its holder in its tag, so
        // every field, listener and visibility is set again below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.layout_parts_item, null);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.lv_item_parts_add= (Button) convertView.findViewById(R.id.lv_item_parts_add);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_name.setText(partsInfo.name);
        // partsInfo.price must be an integer string, or parseInt throws while the row is being
        // bound.
        holder.tv_price.setText("￥" + AppUtil.formatNumber(AppUtil.centToYuan(Integer.parseInt(partsInfo.price))));
        // An empty pic shows the placeholder drawable; otherwise the image is loaded from the
        // stored path.
        if("".equals(partsInfo.pic)){
            holder.iv_image.setImageResource(R.drawable.img_changpin180);
        }else {
            ImageLocal.LoadImage(partsInfo.pic, holder.iv_image);
        }
        // A fresh listener is set on each bind, so a recycled row opens the part it now shows and
        // not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isSelect) {
                    Intent intent = new Intent(context, AddPartsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("partsinfo", partsInfo);
                    // A Tag of "StorageManageActivity" opens AddPartsActivity in edit mode.
                    intent.putExtra("activity_tag", Tag);
                    intent.putExtra("bundle", bundle);
                    ((Activity) context).startActivity(intent);
                }
            }
        });
        // Both branches set visibility, so a recycled row never keeps the other mode's button
        // state.
        if(isSelect){
            holder.lv_item_parts_add.setVisibility(View.VISIBLE);
            holder.lv_item_parts_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Called without a null check, so setOnClickAddPartsListener must be called
                    // before any add tap when isSelect is true.
                    onClickAddPartsListener.onClick(partsInfo);
                }
            });
        }else{
            holder.lv_item_parts_add.setVisibility(View.GONE);
        }
        if (parent instanceof XListView) {
            if(((XListView)parent).isMeasure()){

            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return partsList != null ? partsList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return partsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position itself, so ids are not stable across replaceItems.
        return position;
    }

    /**
     * viewholder
     */
    class ViewHolder {
        TextView tv_count, tv_name, tv_price;
        Button lv_item_parts_add;
        ImageView iv_image;
    }

    /**
     * replaceItems replaces every item; appendItems appends to the end. Neither one calls
     * notifyDataSetChanged.
     */
    public void replaceItems(List<PartsInfo.Parts> datas) {
        partsList.clear();
        synchronized (object) {
            partsList.addAll(datas);
        }
    }

    public void appendItems(List<PartsInfo.Parts> datas) {
        synchronized (object) {
            partsList.addAll(datas);
        }
    }

    public void  setOnClickAddPartsListener(OnClickAddPartsListener onClickAddPartsListener){
        this.onClickAddPartsListener= onClickAddPartsListener;
    }

    public interface OnClickAddPartsListener{
        void onClick(PartsInfo.Parts partsInfo);
    }
}
