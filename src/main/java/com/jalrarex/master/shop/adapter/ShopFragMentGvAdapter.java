/*
 * Builds grid cells for a list of category products, showing the image, name, current and
 * struck-through market price, and sales count. Each call inflates a fresh cell and ignores
 * convertView, so no state from another product can carry over, but every bind pays for an inflate
 * and view lookups. Tapping a cell opens the product detail screen with the product id, or the
 * login screen when no user is logged in. The last cell hides its divider line.
 */
package com.jalrarex.master.shop.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.master.R;
import com.jalrarex.master.account.LoginActivity;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.shop.activity.ProductDetailActivity;
import com.jalrarex.master.shop.domain.ProductHomeInfo;
import com.jalrarex.master.shop.utils.ShopUtils;

import java.util.List;

public class ShopFragMentGvAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference; getCount and getView read it on every pass.
	 */
	private List<ProductHomeInfo.Data.Category.Product> productList;

	public ShopFragMentGvAdapter(Context context,
			List<ProductHomeInfo.Data.Category.Product> productList) {
		super();
		this.context = context;
		this.productList = productList;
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
		// A new view on every call, which is why nothing here needs resetting the way a recycled
		// row would.
		View view = View.inflate(context,
				R.layout.fragment_shop_category_gv_item, null);
		ImageView fragment_shop_category_gv_item_photo = (ImageView) view
				.findViewById(R.id.fragment_shop_category_gv_item_photo);
		TextView fragment_shop_category_gv_item_name = (TextView) view
				.findViewById(R.id.fragment_shop_category_gv_item_name);
		TextView fragment_shop_category_gv_item_currentprice = (TextView) view
				.findViewById(R.id.fragment_shop_category_gv_item_currentprice);
		TextView fragment_shop_category_gv_item_originalprice = (TextView) view
				.findViewById(R.id.fragment_shop_category_gv_item_originalprice);
		TextView fragment_shop_category_gv_item_paynumber = (TextView) view
				.findViewById(R.id.fragment_shop_category_gv_item_paynumber);
		View line = view
				.findViewById(R.id.fragment_shop_category_v_item_line);
		// 为商品原价的价格加一条删除线
		fragment_shop_category_gv_item_originalprice.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线并加清晰
		// setFlags replaces every paint flag, so anti-aliasing is turned back on after the
		// strike-through.
		fragment_shop_category_gv_item_originalprice.getPaint().setAntiAlias(
				true);

		final ProductHomeInfo.Data.Category.Product product = productList.get(position);
		ShopUtils.loadImage(fragment_shop_category_gv_item_photo,
				product.mini_img);
		fragment_shop_category_gv_item_name.setText(product.goods_name);
		fragment_shop_category_gv_item_currentprice.setText("¥"
				+ ShopUtils.getFormatPrice(product.sell_price));
		
		// The old price is hidden with GONE when market_price is empty, so the price row closes
		// up.
		if (ShopUtils.isEmpty(product.market_price)) {
			fragment_shop_category_gv_item_originalprice.setVisibility(View.GONE);
		} else {
			fragment_shop_category_gv_item_originalprice.setVisibility(View.VISIBLE);
			fragment_shop_category_gv_item_originalprice.setText("¥"
					+ ShopUtils.getFormatPrice(product.market_price));
		}
		
		fragment_shop_category_gv_item_paynumber
				.setText(product.sales_count + "人付款");

		// 点击每个元素的时候跳转到元素的详细信息界面，并把元素ID传递到商品详细信息界面；未登录时跳转到登录界面
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Login is checked at tap time, not bind time, so the same cell opens detail once
				// the user has logged in.
				if (!AccountManager.getInstance().getLoginStatus()) {
					intent.setClass(context, LoginActivity.class);
				} else {
					intent.setClass(context, ProductDetailActivity.class);
					// The detail screen receives the id under the key "productId"; the login
					// intent carries no product.
					intent.putExtra("productId", product.goods_id);
				}
				context.startActivity(intent);
			}
		});
		
		// Only the final position hides its divider; with 6 products that is position 5. Other
		// cells keep the divider's inflated visibility because each view is new.
		if (position == productList.size() - 1) {
			line.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}

}
