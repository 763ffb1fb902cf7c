/*
 * Binds search results into list rows showing the image, name, current price and struck-through
 * market price, plus either a sales count or an add button. When type is "2", the row shows the
 * add button and passes the tapped product to the listener registered through
 * setOnClickAddPartsListener. Otherwise it shows the "人付款" count. The image view's tag remembers
 * the URL last loaded into it, so rebinding the same product skips reloading the picture.
 */
package com.jalrarex.master.shop.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.master.R;
import com.jalrarex.master.shop.domain.ProductListInfo;
import com.jalrarex.master.shop.utils.ShopUtils;

import java.util.List;

public class SearchActivityLvAdapter extends BaseAdapter {
	private Context context;
	private List<ProductListInfo.Data> productList;
	/**
	 * Only compared with "2"; any other value, null included, gives the sales-count layout.
	 */
	private String type;
	/**
	 * Optional; while it is null, taps on the add button do nothing.
	 */
	private OnClickAddPartsListener onClickAddPartsListener;

	public SearchActivityLvAdapter(Context context,
			List<ProductListInfo.Data> productList, String type) {
		super();
		this.context = context;
		this.productList = productList;
		this.type = type;
	}

	@Override
	public int getCount() {
		return productList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The paint flags below are set only when a row is inflated, since the paint stays with
		// the view when the row is recycled.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.search_activity_lv_item, null);
			holder.search_activity_lv_item_photo = (ImageView) convertView
					.findViewById(R.id.search_activity_lv_item_photo);
			holder.search_activity_lv_item_name = (TextView) convertView
					.findViewById(R.id.search_activity_lv_item_name);
			holder.search_activity_lv_item_currentprice = (TextView) convertView
					.findViewById(R.id.search_activity_lv_item_currentprice);
			holder.search_activity_lv_item_originalprice = (TextView) convertView
					.findViewById(R.id.search_activity_lv_item_originalprice);
			holder.search_activity_lv_item_paynumber = (TextView) convertView
					.findViewById(R.id.search_activity_lv_item_paynumber);
			// 为商品原价的价格加一条删除线
			holder.search_activity_lv_item_originalprice.getPaint()
					.setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线并加清晰
			// setFlags replaces every paint flag, which is why anti-aliasing has to be switched
			// back on right after the strike-through.
			holder.search_activity_lv_item_originalprice.getPaint()
					.setAntiAlias(true);
			holder.search_activity_lv_item_parts_add = (Button) convertView
					.findViewById(R.id.search_activity_lv_item_parts_add);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ProductListInfo.Data product = productList.get(position);
		if (!TextUtils.isEmpty(product.mini_img)) {
			// The tag is null on a new row, so the first bind always loads; a later bind with the
			// same URL skips the reload, and a different URL replaces the picture and the tag.
			if (!product.mini_img
					.equals(holder.search_activity_lv_item_photo.getTag())) {
				ShopUtils.loadImage(holder.search_activity_lv_item_photo,
						product.mini_img);
				holder.search_activity_lv_item_photo.setTag(product.mini_img);
			}
		} else {
			// Rows without an image get the placeholder so a recycled row does not show the
			// previous product's photo; the tag is cleared with it.
			holder.search_activity_lv_item_photo
					.setImageResource(R.drawable.img_cptx_180);
			holder.search_activity_lv_item_photo.setTag(null);
		}
		holder.search_activity_lv_item_name.setText(product.goods_name);
		holder.search_activity_lv_item_currentprice.setText("¥"
				+ ShopUtils.getFormatPrice(product.sell_price));
		// GONE collapses the old-price space; visibility is set in both branches because a
		// recycled row may have hidden it.
		if (ShopUtils.isEmpty(product.market_price)) {
			holder.search_activity_lv_item_originalprice.setVisibility(View.GONE);
		} else {
			holder.search_activity_lv_item_originalprice.setVisibility(View.VISIBLE);
			holder.search_activity_lv_item_originalprice.setText("¥"
					+ ShopUtils.getFormatPrice(product.market_price));
		}

		if ("2".equals(type)) {
			holder.search_activity_lv_item_parts_add.setVisibility(View.VISIBLE);
			holder.search_activity_lv_item_paynumber.setVisibility(View.GONE);
			// Rebuilt on each bind to capture this row's product; the listener field is read at
			// click time, so a listener set after binding still receives taps.
			holder.search_activity_lv_item_parts_add
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (onClickAddPartsListener != null) {
								onClickAddPartsListener.onClick(product);
							}
						}
					});
		} else {
			// Both views are toggled in each branch so a recycled row never shows both.
			holder.search_activity_lv_item_parts_add.setVisibility(View.GONE);
			holder.search_activity_lv_item_paynumber.setVisibility(View.VISIBLE);
			holder.search_activity_lv_item_paynumber
					.setText(product.sales_count + "人付款");
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView search_activity_lv_item_photo;
		TextView search_activity_lv_item_name;
		TextView search_activity_lv_item_currentprice;
		TextView search_activity_lv_item_originalprice;
		TextView search_activity_lv_item_paynumber;
		Button search_activity_lv_item_parts_add;
	}

	/**
	 * Can be called at any time; it replaces any earlier listener, and passing null turns the add
	 * taps off.
	 */
	public void setOnClickAddPartsListener(
			OnClickAddPartsListener onClickAddPartsListener) {
		this.onClickAddPartsListener = onClickAddPartsListener;
	}

	/**
	 * Receives the product whose add button was tapped.
	 */
	public interface OnClickAddPartsListener {
		public void onClick(ProductListInfo.Data data);
	}
}
