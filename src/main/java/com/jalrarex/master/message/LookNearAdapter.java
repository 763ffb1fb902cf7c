/*
 * Binds a LinkedList of LookNearInfo to rows showing logo, name, distance and address, reusing row
 * views through ViewHolder. Each bind attaches new click listeners that capture that row's entry,
 * so a recycled row acts on its current entry. The list is held by reference, so changes made to
 * it appear only after notifyDataSetChanged.
 */
package com.jalrarex.master.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.ImageLocal;
import com.jalrarex.master.R;

import java.util.LinkedList;

/**
 * 周边的工业帮手列表: 点击一行打开详情, 点击电话图标拨打其电话
 */
public class LookNearAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Shared with the caller, not copied. getCount reads its size on every call.
	 */
	private LinkedList<LookNearInfo> list;

	/**
	 * context must be an Activity: the call dialog is shown over it.
	 */
	public LookNearAdapter(Context context, LinkedList<LookNearInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// LinkedList.get walks the list, so the cost grows with position.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever entries move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The holder stores the findViewById results, so recycled rows skip those lookups.
			convertView = View.inflate(context, R.layout.item_message_near, null);
			holder = new ViewHolder();
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
			holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.iv_call = (ImageView) convertView.findViewById(R.id.iv_call);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final LookNearInfo info = list.get(position);
		ImageLocal.LoadImage(info.logo_pic, holder.iv_icon);
		holder.tv_name.setText(info.name);
		holder.tv_distance.setText(info.distance);
		holder.tv_address.setText(info.address);
		// The listener is replaced on every bind, so the call always uses this row's telephone,
		// passed on as is.
		holder.iv_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.callDialog(context, v, info.telephone);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Act_LookNear_Detail reads the entry from the Bundle extra "bundle" under "LookNear".
				Bundle bundle = new Bundle();
				// LookNearInfo must stay Serializable for putSerializable to carry it.
				bundle.putSerializable("LookNear", info);
				Intent intent = new Intent(context, Act_LookNear_Detail.class);
				intent.putExtra("bundle", bundle);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView iv_icon;
		TextView tv_name;
		TextView tv_distance;
		TextView tv_address;
		ImageView iv_call;
	}
}
