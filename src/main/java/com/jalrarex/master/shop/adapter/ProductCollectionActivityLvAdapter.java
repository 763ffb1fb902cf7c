/*
 * Binds collected products into list rows, reusing each row's views through a ViewHolder kept in
 * the row's tag. Every row shows an image, a name, the current price and, when one is present, a
 * struck-through market price. The type string given at construction picks the row's action: "2"
 * shows an add button whose clicks go to an OnClickAddPartsListener registered through
 * setOnClickAddPartsListener, and any other value shows the sales count instead.
 */
package com.jalrarex.master.shop.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.master.R;
import com.jalrarex.master.shop.domain.ProductCollectionInfo;
import com.jalrarex.master.shop.utils.ShopUtils;

import java.util.List;

public class ProductCollectionActivityLvAdapter extends BaseAdapter {

    private Context context;
    private List<ProductCollectionInfo.Data> productList;
    /**
     * Fixed for the adapter's life; only the value "2" changes the row layout.
     */
    private String type;
    /**
     * Read at click time, so it can be set before or after rows are bound; while it is null,
     * clicks on the add button do nothing.
     */
    private OnClickAddPartsListener onClickAddPartsListener;

    public ProductCollectionActivityLvAdapter(Context context, List<ProductCollectionInfo.Data> productList, String type) {
        this.context = context;
        this.productList = productList;
        this.type = type;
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Views are looked up only when a row is first inflated; later calls take them from the
        // tag.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.productcollection_activity_lv_item, null);
            holder.productcollection_activity_lv_photo = (ImageView) view
                    .findViewById(R.id.productcollection_activity_lv_photo);
            holder.productcollection_activity_lv_name = (TextView) view
                    .findViewById(R.id.productcollection_activity_lv_name);

            holder.productcollection_activity_lv_currentprice = (TextView) view
                    .findViewById(R.id.productcollection_activity_lv_currentprice);
            holder.productcollection_activity_lv_originalprice = (TextView) view
                    .findViewById(R.id.productcollection_activity_lv_originalprice);
            holder.productcollection_activity_lv_item_paynumber = (TextView) view
                    .findViewById(R.id.productcollection_activity_lv_item_paynumber);
            // setFlags replaces every paint flag, so anti-aliasing is turned back on after it;
            // this is done once per inflated row because the paint keeps the flag when the row is
            // reused.
            holder.productcollection_activity_lv_originalprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置笔画穿越处理
            holder.productcollection_activity_lv_originalprice.getPaint().setAntiAlias(true);// 设置为抗锯齿

            holder.productcollection_activity_lv_item_parts_add = (Button) view
                    .findViewById(R.id.productcollection_activity_lv_item_parts_add);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final ProductCollectionInfo.Data product = productList.get(position);
        ShopUtils.loadImage(holder.productcollection_activity_lv_photo, product.mini_img);
        holder.productcollection_activity_lv_name.setText(product.goods_name);
        holder.productcollection_activity_lv_currentprice.setText("¥" + ShopUtils.getFormatPrice(product.sell_price));

        // Both branches set visibility, because a recycled row may still be hidden from an earlier
        // product without a market price.
        if (ShopUtils.isEmpty(product.market_price)) {
            holder.productcollection_activity_lv_originalprice.setVisibility(View.GONE);
        } else {
            holder.productcollection_activity_lv_originalprice.setVisibility(View.VISIBLE);
            holder.productcollection_activity_lv_originalprice.setText("¥" + ShopUtils.getFormatPrice(product.market_price));
        }

        // The constant comes first, so a null type falls to the else branch instead of throwing.
        if ("2".equals(type)) {
            holder.productcollection_activity_lv_item_parts_add.setVisibility(View.VISIBLE);
            holder.productcollection_activity_lv_item_paynumber.setVisibility(View.GONE);
            // A new listener is attached on each bind, so a recycled row's button reports the
            // product it now shows, not the one it was first bound to.
            holder.productcollection_activity_lv_item_parts_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onClickAddPartsListener != null) {
                        onClickAddPartsListener.onClick(product);
                    }
                }
            });
        } else {
            holder.productcollection_activity_lv_item_parts_add.setVisibility(View.GONE);
            holder.productcollection_activity_lv_item_paynumber.setVisibility(View.VISIBLE);
            // For example, a sales_count of 12 shows "12人付款".
            holder.productcollection_activity_lv_item_paynumber.setText(product.sales_count + "人付款");
        }

        return view;
    }

    private class ViewHolder {
        ImageView productcollection_activity_lv_photo;
        TextView productcollection_activity_lv_name;

        TextView productcollection_activity_lv_currentprice;
        TextView productcollection_activity_lv_originalprice;
        TextView productcollection_activity_lv_item_paynumber;
        Button productcollection_activity_lv_item_parts_add;
    }

    public void setOnClickAddPartsListener(OnClickAddPartsListener onClickAddPartsListener){
        this.onClickAddPartsListener = onClickAddPartsListener;
    }

    public interface OnClickAddPartsListener {
        public void onClick(ProductCollectionInfo.Data product);
    }
}
