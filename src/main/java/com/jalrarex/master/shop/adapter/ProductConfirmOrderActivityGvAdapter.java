/*
 * Adapts a list of ProductInfo to grid cells that show the photo, name, price and quantity of each
 * product. Every getView call inflates a new cell and fills it from the product at that position.
 * The list is held by reference, so changes the caller makes appear after notifyDataSetChanged.
 */
package com.jalrarex.master.shop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.master.R;
import com.jalrarex.master.shop.domain.ProductInfo;
import com.jalrarex.master.shop.utils.ShopUtils;

import java.util.List;

/**
 * The products of one seller on the confirm-order screen, one cell per product.
 */
public class ProductConfirmOrderActivityGvAdapter extends BaseAdapter {

	private Context context;
	private List<ProductInfo> productInfoList;

	public ProductConfirmOrderActivityGvAdapter(Context context, List<ProductInfo> productInfoList) {
		this.context = context;
		this.productInfoList = productInfoList;
	}

	@Override
	public int getCount() {
		return productInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return productInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever items are added to or removed from the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on every call, so no text or image carries over from a recycled
		// view.
		View view = View.inflate(context, R.layout.productconfirm_order_activity_category_gv_item, null);
		ImageView photo = (ImageView) view.findViewById(R.id.productconfirm_order_activity_gv_item_photo);
		TextView name = (TextView) view.findViewById(R.id.productconfirm_order_activity_gv_item_name);
		TextView currentprice = (TextView) view.findViewById(R.id.productconfirm_order_activity_gv_item_currentprice);
		TextView number = (TextView) view.findViewById(R.id.productconfirm_order_activity_gv_item_number);

		ProductInfo productInfo = productInfoList.get(position);
		ShopUtils.loadImage(photo, productInfo.productImageUrl);
		name.setText(productInfo.productName);
		// The price is formatted by ShopUtils.getFormatPrice and prefixed with the yuan sign.
		currentprice.setText("¥" + ShopUtils.getFormatPrice(productInfo.productPrice));
		// For example, a productNumber of "2" shows as "x 2".
		number.setText("x " + productInfo.productNumber);
		return view;
	}
}
