/*
 * Shows the description rows of ProductDetailInfo.Data.Content as key/value pairs in a list. Row
 * views are recycled, with a ViewHolder tagged on each row so the two text views are looked up
 * only when the row is inflated.
 */
package com.jalrarex.master.shop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarex.master.R;
import com.jalrarex.master.shop.domain.ProductDetailInfo;

import java.util.List;

/**
 * Rows of the product's description: one key and its value per row.
 */
public class ProductDetailSubPage2LvAdapter extends BaseAdapter {

	private Context context;
	private List<ProductDetailInfo.Data.Content> contentList;

	public ProductDetailSubPage2LvAdapter(Context context, List<ProductDetailInfo.Data.Content> contentList) {
		this.context = context;
		this.contentList = contentList;
	}

	@Override
	public int getCount() {
		return contentList.size();
	}

	@Override
	public Object getItem(int position) {
		return contentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a new row is inflated; otherwise the holder is read from the
		// tag, which works because every row comes from the same layout.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.productdetail_subpage2_lv_item, null);
			holder = new ViewHolder();
			holder.key = (TextView) convertView.findViewById(R.id.productdetail_activity_page2_item_key);
			holder.value = (TextView) convertView.findViewById(R.id.productdetail_activity_page2_item_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ProductDetailInfo.Data.Content content = contentList.get(position);
		// Both texts are set on every call, so a recycled row never keeps the previous item's
		// text.
		holder.key.setText(content.key);
		holder.value.setText(content.value);
		return convertView;
	}

	/**
	 * Caches the two TextViews of one row; it is stored as the row's tag.
	 */
	class ViewHolder {
		TextView key;
		TextView value;
	}
}
