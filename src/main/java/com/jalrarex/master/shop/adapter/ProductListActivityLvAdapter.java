/*
 * Binds product list items into rows, caching each row's views in a ViewHolder stored in the row's
 * tag. An image is loaded only when its URL differs from the one recorded in the ImageView's tag,
 * so rebinding a row to the same product does not start another load. Each row also shows the
 * name, the current price, a struck-through market price when one exists, and the sales count.
 */
package com.jalrarex.master.shop.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.master.R;
import com.jalrarex.master.shop.domain.ProductListInfo;
import com.jalrarex.master.shop.utils.ShopUtils;

import java.util.List;

public class ProductListActivityLvAdapter extends BaseAdapter {

	private Context context;
	private List<ProductListInfo.Data> productList;

	public ProductListActivityLvAdapter(Context context,
			List<ProductListInfo.Data> productList) {
		this.context = context;
		this.productList = productList;
	}

	@Override
	public int getCount() {
		// productList must not be null, since its size is read directly.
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

	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.productlist_activity_lv_item,
					null);
			holder.productlist_activity_lv_item_photo = (ImageView) view
                    .findViewById(R.id.productlist_activity_lv_item_photo);
			holder.productlist_activity_lv_item_name = (TextView) view
                    .findViewById(R.id.productlist_activity_lv_item_name);

			holder.productlist_activity_lv_item_currentprice = (TextView) view
                    .findViewById(R.id.productlist_activity_lv_item_currentprice);
			holder.productlist_activity_lv_item_originalprice = (TextView) view
                    .findViewById(R.id.productlist_activity_lv_item_originalprice);
			holder.productlist_activity_lv_item_paynumber = (TextView) view
                    .findViewById(R.id.productlist_activity_lv_item_paynumber);
			// setFlags replaces all paint flags, so anti-aliasing is re-enabled after it; both are
			// set once at inflation because the paint keeps them when the row is reused.
			holder.productlist_activity_lv_item_originalprice.getPaint()
					.setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置笔画穿越处理
			holder.productlist_activity_lv_item_originalprice.getPaint()
					.setAntiAlias(true);// 设置为抗锯齿

            holder.productlist_activity_v_line = view
                    .findViewById(R.id.productlist_activity_v_line);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		ProductListInfo.Data product = productList.get(position);
		if(!TextUtils.isEmpty(product.mini_img)){
			// The tag records the URL last requested for this ImageView, and a null or different
			// tag triggers a new load; for example, rebinding a row that already shows a.jpg to a
			// product with a.jpg skips loadImage.
			if (!product.mini_img.equals(holder.productlist_activity_lv_item_photo.getTag())) {
				ShopUtils.loadImage(holder.productlist_activity_lv_item_photo,
						product.mini_img);
				holder.productlist_activity_lv_item_photo.setTag(product.mini_img);
			}
		}else {
			// A product with no image URL shows the placeholder drawable, and the tag no longer
			// names a loaded URL.
			holder.productlist_activity_lv_item_photo.setImageResource(R.drawable.img_cptx_180);
			holder.productlist_activity_lv_item_photo.setTag(null);
		}


        holder.productlist_activity_lv_item_name.setText(product.goods_name);
        holder.productlist_activity_lv_item_currentprice.setText("¥"
				+ ShopUtils.getFormatPrice(product.sell_price));

		// Visibility is set in both branches, since a reused row may carry GONE from the previous
		// product.
		if (ShopUtils.isEmpty(product.market_price)) {
            holder.productlist_activity_lv_item_originalprice
					.setVisibility(View.GONE);
		} else {
            holder.productlist_activity_lv_item_originalprice
					.setVisibility(View.VISIBLE);
            holder.productlist_activity_lv_item_originalprice.setText("¥"
					+ ShopUtils.getFormatPrice(product.market_price));
		}

        // For example, a sales_count of 5 reads "5人付款".
        holder.productlist_activity_lv_item_paynumber
				.setText(product.sales_count + "人付款");

		return view;
	}

	private class ViewHolder {
        ImageView productlist_activity_lv_item_photo;
        TextView productlist_activity_lv_item_name;

        TextView productlist_activity_lv_item_currentprice;
        TextView productlist_activity_lv_item_originalprice;
        TextView productlist_activity_lv_item_paynumber;

        View productlist_activity_v_line;
	}

}
