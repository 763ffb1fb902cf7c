/*
 * Binds a list of AuthTechInfo.Company to rows showing logo, name, description, certification
 * range and address. Rows are reused through a ViewHolder stored in each row's tag. The logo URL
 * is also kept as the image view's tag, so a reused row reloads the image only when the URL
 * differs.
 */
package com.jalrarex.master.account.authent;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.common.ImageLocal;
import com.jalrarex.master.R;

import java.util.List;

/**
 * 师傅认证-选择公司信息-适配器
 *
 */
public class AuthTechSelectAdapter extends BaseAdapter {
	/**
	 * Kept by reference, so the owner changes this list and calls notifyDataSetChanged; the
	 * adapter never copies it.
	 */
	private List<AuthTechInfo.Company> mData ;
	private Context context;

	public AuthTechSelectAdapter(Context context, List<AuthTechInfo.Company> data) {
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
		// The id is the position, so it does not stay tied to a company when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views are looked up only once. Recycled rows reuse the
		// holder from their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_auth_tech_select, null);
			convertView.setBackgroundResource(R.drawable.item_white_selector);
			holder.item_auth_tech_select_image_iv = (ImageView) convertView.findViewById(R.id.item_auth_tech_select_image_iv);
			holder.item_auth_tech_select_name_tv	= (TextView) convertView.findViewById(R.id.item_auth_tech_select_name_tv);
			holder.item_auth_tech_select_info_tv = (TextView) convertView.findViewById(R.id.item_auth_tech_select_info_tv);
			holder.item_auth_tech_select_content_tv = (TextView) convertView.findViewById(R.id.item_auth_tech_select_content_tv);
			holder.item_auth_tech_select_address_tv = (TextView) convertView.findViewById(R.id.item_auth_tech_select_address_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AuthTechInfo.Company info = mData.get(position);
		if (!TextUtils.isEmpty(info.company_business_logo)) {//提示图片不存在的图片资源
			// The image view's tag holds the last logo URL loaded into it (none once the default
			// icon replaced it). A recycled row that already shows the same logo skips the reload.
			if (!info.company_business_logo.equals(holder.item_auth_tech_select_image_iv.getTag())) {//比较设置过的数据不同就重载图片
				ImageLocal.LoadImage(info.company_business_logo, holder.item_auth_tech_select_image_iv);
				holder.item_auth_tech_select_image_iv.setTag(info.company_business_logo);
			}
		} else {//无图片就加载默认的图标
			// Clearing the tag matters: otherwise a row now showing the default icon would still
			// carry the old URL and skip reloading that same logo later.
			holder.item_auth_tech_select_image_iv.setImageResource(R.drawable.img_cptx_180);
			holder.item_auth_tech_select_image_iv.setTag(null);
		}

		holder.item_auth_tech_select_name_tv.setText(info.company_name);
		holder.item_auth_tech_select_info_tv.setText(info.company_descript);
		// The range is shown after a fixed label, so a range "A" is shown as "认证范围:A".
		holder.item_auth_tech_select_content_tv.setText("认证范围:"+info.company_license_arrange);
		holder.item_auth_tech_select_address_tv.setText(info.company_address);
		return convertView;
	}

 /**
  * Caches the row's child views so recycled rows skip findViewById.
  */
 class ViewHolder {
	 ImageView item_auth_tech_select_image_iv;
	 TextView	item_auth_tech_select_name_tv;
	 TextView item_auth_tech_select_info_tv;
	 TextView item_auth_tech_select_content_tv;
	 TextView item_auth_tech_select_address_tv;
	}
}
