/*
 * Fills a grid with the products of an order's detail, inflating a new
 * productorderdetail_activity_gv_item view for every cell instead of reusing convertView. Each
 * cell shows an image, a name, the price and the quantity, and the last cell hides its divider
 * line.
 */
package com.jalrarex.master.shop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.master.R;
import com.jalrarex.master.shop.domain.ProductOrderDetailInfo;
import com.jalrarex.master.shop.utils.ShopUtils;

import java.util.List;

public class ProductOrderDetailGvAdapter extends BaseAdapter {

	private Context context;
	private List<ProductOrderDetailInfo.Data.SpList.Product> productList;

	public ProductOrderDetailGvAdapter(Context context,
			List<ProductOrderDetailInfo.Data.SpList.Product> productList) {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = View
				.inflate(context, R.layout.productorderdetail_activity_gv_item,
						null);
        ImageView productorderdetail_gv_item_photo = (ImageView) view
                .findViewById(R.id.productorderdetail_gv_item_photo);
        TextView productorderdetail_gv_item_name = (TextView) view
                .findViewById(R.id.productorderdetail_gv_item_name);

        TextView productorderdetail_gv_item_currentprice = (TextView) view
				.findViewById(R.id.productorderdetail_gv_item_currentprice);
        TextView productorderdetail_gv_item_number = (TextView) view
                .findViewById(R.id.productorderdetail_gv_item_number);
        View productorderdetail_gv_item_line = view
                .findViewById(R.id.productorderdetail_gv_item_line);

		ProductOrderDetailInfo.Data.SpList.Product product = productList.get(position);
		ShopUtils.loadImage(productorderdetail_gv_item_photo,
				product.mini_img);
        productorderdetail_gv_item_name.setText(product.goods_name);
        productorderdetail_gv_item_currentprice.setText("¥"
				+ ShopUtils.getFormatPrice(product.sell_price));
        // The quantity is prefixed with "x ", so a goods_count of 2 reads "x 2".
        productorderdetail_gv_item_number
				.setText("x " + product.goods_count);

		// Only the final position hides the line: with three products, position 2 hides it. Since
		// each cell is freshly inflated, the other cells keep the layout's visible line without
		// being reset.
		if (position == productList.size() -1) {
            productorderdetail_gv_item_line.setVisibility(View.GONE);
		}

		return view;
	}

}
