/*
 * Fills each row of the order list with one order: a status label and action button chosen from
 * order_status, the total price, the supplier or platform name, the item count, and either one
 * product's details or a horizontal strip of thumbnails. Tapping the row or the strip opens the
 * order detail screen with the order id. The action button either hands the order to the payment
 * channel screen or asks for confirmation and then posts a goods-received request. After a
 * successful confirmation, a broadcast with action "receiver_shoporder_refresh_result" is sent,
 * and any list reload is left to whoever receives it.
 */
package com.jalrarex.master.shop.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.payment.PayChannelActivity;
import com.jalrarex.master.shop.activity.ProductOrderDetailActivity;
import com.jalrarex.master.shop.domain.ProductOrderListInfo;
import com.jalrarex.master.shop.page.ProductOrderListSubPage;
import com.jalrarex.master.shop.ui.SelectDialog;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONObject;

public class ProductOrderListSubPageLvAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, not copied; getCount and getView read it on every pass, so changes to the
	 * caller's list show after notifyDataSetChanged.
	 */
	private List<ProductOrderListInfo.Data> orderList;
	private SelectDialog confirmGoodsDialog;
	private ProductOrderListSubPage page;

	public ProductOrderListSubPageLvAdapter(Context context,
			List<ProductOrderListInfo.Data> orderList, ProductOrderListSubPage page) {
		super();
		this.context = context;
		this.orderList = orderList;
		this.page = page;
	}

	@Override
	public int getCount() {
		// A null list passed to the constructor fails here on the first layout pass.
		return orderList.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; code that needs the order for a position indexes orderList
		// directly, as getView does.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and looks up child views only for a fresh row; a recycled row reuses the holder
		// stored in its tag, so every field below must be reset on each bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.productorderlistsubpage_lv_item, null);
			holder.productorderlistsubpage_lv_item_companyname = (TextView) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_companyname);
			holder.productorderlistsubpage_lv_item_paystate = (TextView) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_paystate);
			holder.productorderlistsubpage_lv_item_rl = (RelativeLayout) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_rl);
			holder.productorderlistsubpage_lv_item_photo = (ImageView) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_photo);
			holder.productorderlistsubpage_lv_item_name = (TextView) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_name);
			holder.productorderlistsubpage_lv_item_currentprice = (TextView) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_currentprice);
			holder.productorderlistsubpage_lv_item_number = (TextView) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_number);
			holder.productorderlistsubpage_lv_item_sl = (HorizontalScrollView) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_sl);
			holder.productorderlistsubpage_lv_item_ll = (LinearLayout) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_ll);
			holder.productorderlistsubpage_lv_item_totalnumber = (TextView) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_totalnumber);
			holder.productorderlistsubpage_lv_item_totalprice = (TextView) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_totalprice);
			holder.productorderlistsubpage_lv_item_payaction = (TextView) convertView
					.findViewById(R.id.productorderlistsubpage_lv_item_payaction);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Final so the click listeners below can capture it; order_status must be a numeric
		// string, or parseInt throws out of getView.
		final ProductOrderListInfo.Data order = orderList.get(position);

		// 显示付款状态
		// -1、7 => 已取消,不显示操作按钮
		// 0、1 => 待支付,显示去支付
		// 2、3、4、5 => 待收货,显示确认收货
		// 6 => 已完成,不显示操作按钮
		switch (Integer.parseInt(order.order_status)) {
		case -1:
		case 7:
			holder.productorderlistsubpage_lv_item_paystate.setText("已取消");
			// INVISIBLE rather than GONE keeps the button's space, so rows keep the same layout
			// whatever their status.
			holder.productorderlistsubpage_lv_item_payaction
					.setVisibility(View.INVISIBLE);
			break;
		case 0:
		case 1:
			holder.productorderlistsubpage_lv_item_paystate.setText("待支付");
			holder.productorderlistsubpage_lv_item_payaction
					.setVisibility(View.VISIBLE);
			holder.productorderlistsubpage_lv_item_payaction.setText("去支付");
			holder.productorderlistsubpage_lv_item_payaction
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Listeners are replaced on each bind, so a recycled row always pays
							// for the order it currently shows.
							excutePay(order);
						}
					});
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			holder.productorderlistsubpage_lv_item_paystate.setText("待收货");
			holder.productorderlistsubpage_lv_item_payaction
					.setVisibility(View.VISIBLE);
			holder.productorderlistsubpage_lv_item_payaction.setText("确认收货");
			holder.productorderlistsubpage_lv_item_payaction
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (confirmGoodsDialog == null) {
								// Nothing is sent yet; the request goes out only when OK is
								// pressed in the dialog.
								showConfirmGoodsDialog(order.order_id);
							}

						}
					});
			break;
		case 6:
			holder.productorderlistsubpage_lv_item_paystate.setText("已完成");
			holder.productorderlistsubpage_lv_item_payaction
					.setVisibility(View.INVISIBLE);
			break;
		}

		// 显示总价格
		holder.productorderlistsubpage_lv_item_totalprice.setText("¥"
				+ ShopUtils.getFormatPrice(order.total_price));
		// 显示供货商名字
		// 如果订单里面只有一家供货商,则显示供货商名字
		if (order.sp_list.size() == 1) {
			ProductOrderListInfo.Data.SpList spList = order.sp_list.get(0);
			holder.productorderlistsubpage_lv_item_companyname
					.setText(spList.sp_name);
		} else {
			// 如果有多家供货商,则显示平台名称
			holder.productorderlistsubpage_lv_item_companyname.setText("示例商城");
		}

		// 显示商品件数
		holder.productorderlistsubpage_lv_item_totalnumber.setText("共"
				+ getTotalNumberCount(order.sp_list) + "件商品");

		// 如果商品件数为1件,则只显示一件商品图片和信息
		// 如果商品件数为多件,则显示多件商品图片
		if (getTotalNumberType(order.sp_list) == 1) {
			// The choice counts product lines, not pieces: one line with goods_count "3" takes
			// this branch and shows "x 3", while two lines of one piece each use the thumbnail
			// strip.
			ProductOrderListInfo.Data.SpList spList = order.sp_list.get(0);
			holder.productorderlistsubpage_lv_item_rl.setVisibility(View.VISIBLE);
			// Both branches set the visibility of both views, because a recycled row may have been
			// showing the other layout.
			holder.productorderlistsubpage_lv_item_sl
					.setVisibility(View.INVISIBLE);

			ProductOrderListInfo.Data.SpList.Product product = spList.goods_list
					.get(0);
			// 显示商品图标
			ShopUtils.loadImage(holder.productorderlistsubpage_lv_item_photo,
					product.mini_img);
			// 显示商品名字
			holder.productorderlistsubpage_lv_item_name
					.setText(product.goods_name);
			// 显示商品当前价格
			holder.productorderlistsubpage_lv_item_currentprice.setText("¥"
					+ ShopUtils.getFormatPrice(product.sell_price));
			// 显示商品数量
			holder.productorderlistsubpage_lv_item_number.setText("x "
					+ product.goods_count);
		} else {
			holder.productorderlistsubpage_lv_item_rl.setVisibility(View.INVISIBLE);
			holder.productorderlistsubpage_lv_item_sl.setVisibility(View.VISIBLE);
			// Resets the strip to its start, so a recycled row does not keep the previous order's
			// scroll offset.
			holder.productorderlistsubpage_lv_item_sl
					.fullScroll(View.FOCUS_UP);
			// 由于每次加载范围进来的时候都有可能传入已经填充过数据的convertView.为了避免数据的重叠
			// 所以每次填充数据前都要清空原有的数据
			holder.productorderlistsubpage_lv_item_ll.removeAllViews();
			for (ProductOrderListInfo.Data.SpList spList : order.sp_list) {
				for (ProductOrderListInfo.Data.SpList.Product product : spList.goods_list) {
					ImageView productImageView = new ImageView(context);
					// Each thumbnail is a 75dp square with a 3dp gap, converted to pixels for the
					// screen density; at density 2.0 that is about 150 px and 6 px.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ShopUtils.dip2px(
							context, 75), ShopUtils.dip2px(context, 75));
					params.rightMargin = ShopUtils.dip2px(context, 3);
					productImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					productImageView.setLayoutParams(params);
					ShopUtils.loadImage(productImageView, product.mini_img);
					holder.productorderlistsubpage_lv_item_ll
							.addView(productImageView);
					// Set on the container inside the loop, so the same kind of listener is
					// reassigned once per product and the last one stays; it opens the same detail
					// screen as tapping the row.
					holder.productorderlistsubpage_lv_item_ll
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.putExtra("orderId", order.order_id);
									intent.setComponent(new ComponentName(
											context,
											ProductOrderDetailActivity.class));
									context.startActivity(intent);
								}
							});
				}
			}
		}

		// 点击进入获取订单详情的界面
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rebuilt on every bind, so a recycled row opens the order it now shows; the
				// detail screen reads the id under the key "orderId".
				Intent intent = new Intent();
				intent.putExtra("orderId", order.order_id);
				intent.setComponent(new ComponentName(context,
						ProductOrderDetailActivity.class));
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Caches the child views found at inflate time, so later binds skip findViewById.
	 */
	private class ViewHolder {
		TextView productorderlistsubpage_lv_item_companyname;
		TextView productorderlistsubpage_lv_item_paystate;
		RelativeLayout productorderlistsubpage_lv_item_rl;
		ImageView productorderlistsubpage_lv_item_photo;
		TextView productorderlistsubpage_lv_item_name;
		TextView productorderlistsubpage_lv_item_currentprice;
		TextView productorderlistsubpage_lv_item_number;
		HorizontalScrollView productorderlistsubpage_lv_item_sl;
		LinearLayout productorderlistsubpage_lv_item_ll;
		TextView productorderlistsubpage_lv_item_totalnumber;
		TextView productorderlistsubpage_lv_item_totalprice;
		TextView productorderlistsubpage_lv_item_payaction;
	}

	// 统计订单中所有供货商的商品种类数
	private int getTotalNumberType(List<ProductOrderListInfo.Data.SpList> sp_list) {
		// Counts product entries across all suppliers and ignores goods_count; suppliers with 2
		// and 1 products give 3, and an empty sp_list gives 0.
		int totalNumber = 0;
		for (ProductOrderListInfo.Data.SpList s : sp_list) {
			for (ProductOrderListInfo.Data.SpList.Product p : s.goods_list) {
				totalNumber++;
			}
		}
		return totalNumber;
	}

	// 供货产商产品商品件数的统计
	// 返回一个int数据
	private int getTotalNumberCount(List<ProductOrderListInfo.Data.SpList> sp_list) {
		// Sums goods_count over every product of every supplier; counts "2" and "3" give 5, and a
		// non-numeric count throws NumberFormatException out of getView.
		int totalNumber = 0;
		for (ProductOrderListInfo.Data.SpList s : sp_list) {
			for (ProductOrderListInfo.Data.SpList.Product p : s.goods_list) {
				// goods_count 是一个计算商品件数的数量
				totalNumber = totalNumber + Integer.parseInt(p.goods_count);
			}
		}
		return totalNumber;
	}

	/**
	 * Passes the order id, bill number and total price as extras. The order name is the product's
	 * own name only when there is exactly one supplier holding exactly one product. Two suppliers
	 * with one product each, for example, get the fixed label instead.
	 */
	private void excutePay(ProductOrderListInfo.Data data) {
		Intent intent = new Intent(context, PayChannelActivity.class);
		intent.putExtra("orderId", data.order_id);
		intent.putExtra("orderNumber", data.bill_no);
		intent.putExtra("payTotalPrice", data.total_price);
		String orderName = "样例店商品";
		if (data.sp_list.size() == 1
				&& data.sp_list.get(0).goods_list.size() == 1) {
			orderName = data.sp_list.get(0).goods_list.get(0).goods_name;
		}
		intent.putExtra("orderName", orderName);
		context.startActivity(intent);
	}

	// 显示确认商品信息的对话框
	private void showConfirmGoodsDialog(final String orderId) {
		// Empty title, with the message taken from select_text3; cancel just closes the dialog and
		// nothing is sent.
		CustomDialog.showDialogue(context, "",
				context.getString(R.string.select_text3),
				new CustomDialog.ButtonCallBack() {

					@Override
					public void onOk(View v) {
						confirmGoods(orderId);
					}

					@Override
					public void onCancel(View v) {
					}
				});
	}

	private void confirmGoods(final String orderId) {
		// The logged-in account's mstid and a fixed user_type of 2 go in the query string, and the
		// order id goes in the POST body.
		String url = C.php.CONFIRM_GOODS
				+ "?user_id="
				+ AccountManager.getInstance().getUser().data.mstid
				+ "&user_type=2";
		RequestParams params = new RequestParams();
		params.put("order_id", orderId);
		RequestClient.request(Constant.REQUEST_POST, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONObject json = new JSONObject(response);
					// Only ret 0 counts as success; any other value, a body that is not JSON, or a
					// missing "ret" (getInt throws and is caught below) all show the server error
					// toast.
					int ret = json.getInt("ret");
					if (ret == 0) {
						ShopUtils.showToast(context, "确认成功");
						// The row itself is not changed here; it keeps its old status until the
						// receiver of this broadcast reloads the list.
						Intent intent = new Intent(
								"receiver_shoporder_refresh_result");
						context.sendBroadcast(intent);
					} else {
						AppUtil.makeText(context,
								context.getResources().getString(
										R.string.server_error));
					}
				} catch (Exception e) {
					AppUtil.makeText(context, context.getResources().getString(
							R.string.server_error));
				}

			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Network or HTTP failures show the same server error toast as a bad response.
				AppUtil.makeText(context, context.getResources().getString(
						R.string.server_error));
			}
		});
	}

}
