/*
 * Binds the authentication entries of one company (name, contact person, phone, address) to list
 * rows, reusing inflated rows through a ViewHolder stored in each row's tag.
 */
package com.jalrarex.master.account.authent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarex.master.R;

import java.util.List;

/**
 * 师傅认证-选择公司信息-详细列表-适配器
 *
 */
public class AuthTechSelectInfoAdapter extends BaseAdapter {
	/**
	 * The same list instance Act_Auth_tech clears and refills, so changes show after
	 * notifyDataSetChanged without giving the adapter a new list.
	 */
	private List<AuthTechInfoDetail.Authentication> mData ;
	private Context context;

	public AuthTechSelectInfoAdapter(Context context, List<AuthTechInfoDetail.Authentication> data) {
		super();
		this.mData = data;
		this.context = context ;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered. Otherwise its holder is read
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_auth_tech_info, null);
			holder.item_auth_tech_info_company_name_tv = (TextView) convertView.findViewById(R.id.item_auth_tech_info_company_name_tv);
			holder.item_auth_tech_info_people_name_tv = (TextView) convertView.findViewById(R.id.item_auth_tech_info_people_name_tv);
			holder.item_auth_tech_info_tel_tv	= (TextView) convertView.findViewById(R.id.item_auth_tech_info_tel_tv);
			holder.item_auth_tech_info_address_tv = (TextView) convertView.findViewById(R.id.item_auth_tech_info_address_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AuthTechInfoDetail.Authentication info = mData.get(position);

		holder.item_auth_tech_info_company_name_tv.setText(info.authentication_name);
		holder.item_auth_tech_info_people_name_tv.setText(info.authentication_user_name);
		holder.item_auth_tech_info_tel_tv.setText(info.authentication_phone);
		holder.item_auth_tech_info_address_tv.setText(info.authentication_address);
		return convertView;
	}

	class ViewHolder {
	 TextView item_auth_tech_info_company_name_tv;
	 TextView	item_auth_tech_info_people_name_tv;
	 TextView item_auth_tech_info_tel_tv;
	 TextView item_auth_tech_info_address_tv;
	}
}
