/*
 * Shows reason options as checkboxes and limits how many can be checked at once. Checked options
 * are kept in tempList in click order, and each option's isSelect flag is kept in step with it.
 * getSelectIds returns the ids in that same order. The listener is called only after a change is
 * accepted; a blocked check gets no call.
 */
package com.jalrarex.master.order.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.jalrarex.master.R;
import com.jalrarex.master.base.UserConfInfo;

import java.util.ArrayList;
import java.util.List;

public class CancelOrderItemAdapter extends BaseAdapter
{
    private Context context;
    private List<UserConfInfo.TChgmstReasonOptionEntity.DataEntity1> data;
    /**
     * The constructor always replaces this default with maxNum.
     */
    private int maxSelect = 3;
    /**
     * Starts empty whatever isSelect flags data already has. A preselected option shows as
     * checked, but getSelectIds does not count or return it until it is clicked.
     */
    private List<UserConfInfo.TChgmstReasonOptionEntity.DataEntity1> tempList = new ArrayList<UserConfInfo
            .TChgmstReasonOptionEntity.DataEntity1>();
    private OnItemTextClickListener listener;

    public CancelOrderItemAdapter(Context context, List<UserConfInfo.TChgmstReasonOptionEntity.DataEntity1> data,
                                  int maxNum)
    {
        this.context = context;
        this.data = data;
        maxSelect = maxNum;
    }

    @Override
    public int getCount()
    {
        // Returns 0 for a null list, so getView, which does not check data, is not called then.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return data != null ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_cancel_order, null);
            holder = new ViewHolder();
            holder.item_cancel_order_cb = (CheckBox) convertView
                    .findViewById(R.id.item_cancel_order_cb);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.item_cancel_order_cb.setText(data.get(position).descript);
        if (data.get(position).isSelect)
        {
            holder.item_cancel_order_cb.setChecked(true);
        }
        else
        {
            holder.item_cancel_order_cb.setChecked(false);
        }
        // A new listener is set on every bind and captures this position, so a recycled view acts
        // on the row it shows now.
        holder.item_cancel_order_cb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The CheckBox changes its state before onClick runs, so isChecked is the new
                // state. With maxSelect 3 and three options chosen, a fourth check is undone here
                // and nothing else changes. Unchecking is still allowed at the limit.
                if (tempList.size() >= maxSelect && holder.item_cancel_order_cb.isChecked())
                {
                    holder.item_cancel_order_cb.setChecked(false);
                }
                else
                {
                    UserConfInfo.TChgmstReasonOptionEntity.DataEntity1 bean = data.get(position);
                    if (holder.item_cancel_order_cb.isChecked())
                    {
                        tempList.add(bean);
                    }
                    else
                    {
                        // Removal matches with equals; unchecking a preselected option that was
                        // never added leaves tempList unchanged.
                        tempList.remove(bean);
                    }
                    bean.isSelect = holder.item_cancel_order_cb.isChecked();
                    data.set(position, bean);
                    notifyDataSetChanged();
                    if (listener != null)
                    {
                        listener.onItemTextClick(v, position);
                    }
                }
            }
        });
        return convertView;
    }

    class ViewHolder
    {
        CheckBox item_cancel_order_cb;
    }

    public int[] getSelectIds()
    {
        // Ids come out in the order the options were checked; an empty selection gives an empty
        // array.
        int[] selectId = new int[tempList.size()];
        for (int i = 0; i < tempList.size(); i++)
        {
            selectId[i] = tempList.get(i).id;
        }
        return selectId;
    }


    public int getSelectSize(){
        return tempList.size();
    }

    public void setOnItemTextCLickListener(OnItemTextClickListener listener)
    {
        this.listener = listener;
    }

    public interface OnItemTextClickListener
    {
        void onItemTextClick(View view, int position);
    }

}
