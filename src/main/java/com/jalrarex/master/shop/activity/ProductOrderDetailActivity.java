/*
 * Shows one shop order, fetched by the order id passed in the launching intent, and lets the user
 * act on it according to its status. onCreate binds the views, then initData sends the detail
 * request. On a reply with ret 0, updateUI stores the parsed order in a field, fills the screen
 * and rebinds the two action buttons for that status. The handlers read that stored order. Cancel
 * and confirm go through a confirmation dialog to a POST request; on success it broadcasts a
 * refresh to the order list and reruns initData. Pay and logistics open other activities with
 * extras taken from the order.
 */
package com.jalrarex.master.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.payment.PayChannelActivity;
import com.jalrarex.master.shop.adapter.ProductOrderDetailGvAdapter;
import com.jalrarex.master.shop.domain.ProductOrderDetailInfo;
import com.jalrarex.master.shop.ui.LogisticsInfoDialog;
import com.jalrarex.master.shop.ui.MyGridView;
import com.jalrarex.master.shop.ui.SelectDialog;
import com.jalrarex.master.shop.utils.GsonTools;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ProductOrderDetailActivity extends BaseActivity implements View.OnClickListener {

	/**订单号**/
	private TextView productorderdetail_activity_ordernumber;

	/**订单状态**/
	private TextView productorderdetail_activity_orderstate;
	private TextView productorderdetail_activity_orderaddress;
	private TextView productorderdetail_activity_total_price;
	private TextView productorderdetail_activity_preferential_price;
	private TextView productorderdetail_activity_pay_price;
	private TextView productorderdetail_activity_order_time;
	private LinearLayout productorderdetail_activity_ll;
	private TextView productorderdetail_activity_action1,
			productorderdetail_activity_action2;
	private TextView productorderdetail_activity_acceptuser;
	private LinearLayout productorderdetail_activity_item_ll;
	private TextView productorderdetail_activity_orderpeople;
	private LinearLayout productorderdetail_activity_finish_time_ll;
	private LinearLayout productorderdetail_activity_pay_time_ll;
	private TextView productorderdetail_activity_finish_time;
	private TextView productorderdetail_activity_pay_time;
	private LinearLayout productorderdetail_activity_order_people_ll;
	
	/**
	 * Holds the order last passed to updateUI; the pay and logistics click handlers read it at
	 * click time, so they use the most recently loaded reply.
	 */
	private ProductOrderDetailInfo productOrderDetailInfo;
	private SelectDialog cancleOrderDialog;
	private SelectDialog confirmGoodsDialog;
	private LogisticsInfoDialog logisticsInfoDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productorderdetail_activity_layout);
		
		initView();
		initData();
	}
	
	/**
	 * Reloads the order from the server when the activity receives a new intent, without binding
	 * the views again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initData();
	}

	private void initView() {
		 productorderdetail_activity_ordernumber = (TextView)findViewById(R.id.productorderdetail_activity_ordernumber);
		 productorderdetail_activity_orderstate = (TextView)findViewById(R.id.productorderdetail_activity_orderstate);
		 productorderdetail_activity_orderaddress = (TextView)findViewById(R.id.productorderdetail_activity_orderaddress);
		 productorderdetail_activity_total_price = (TextView)findViewById(R.id.productorderdetail_activity_total_price);
		 productorderdetail_activity_preferential_price = (TextView)findViewById(R.id.productorderdetail_activity_preferential_price);
		 productorderdetail_activity_pay_price = (TextView)findViewById(R.id.productorderdetail_activity_pay_price);
		 productorderdetail_activity_order_time = (TextView)findViewById(R.id.productorderdetail_activity_order_time);
		 productorderdetail_activity_ll = (LinearLayout)findViewById(R.id.productorderdetail_activity_ll);
		 productorderdetail_activity_action1 = (TextView)findViewById(R.id.productorderdetail_activity_action1);
		 productorderdetail_activity_action2 = (TextView)findViewById(R.id.productorderdetail_activity_action2);
		 productorderdetail_activity_acceptuser = (TextView)findViewById(R.id.productorderdetail_activity_acceptuser);
		 productorderdetail_activity_item_ll = (LinearLayout)findViewById(R.id.productorderdetail_activity_item_ll);
		 productorderdetail_activity_orderpeople = (TextView)findViewById(R.id.productorderdetail_activity_orderpeople);
		 productorderdetail_activity_finish_time_ll = (LinearLayout)findViewById(R.id.productorderdetail_activity_finish_time_ll);
		 productorderdetail_activity_pay_time_ll = (LinearLayout)findViewById(R.id.productorderdetail_activity_pay_time_ll);
		 productorderdetail_activity_finish_time = (TextView)findViewById(R.id.productorderdetail_activity_finish_time);
		 productorderdetail_activity_pay_time = (TextView)findViewById(R.id.productorderdetail_activity_pay_time);
		 productorderdetail_activity_order_people_ll = (LinearLayout)findViewById(R.id.productorderdetail_activity_order_people_ll);
		 
		 showTopView(true);
		 setTopTitleText("订单详情");
		 getTopLeftImageView().setOnClickListener(this);
		 
		 // The loading view stays up until a reply with ret 0 arrives; the error paths only show a
		 // toast.
		 showLoadingView();
	}
	
	private void initData() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("user_id", AccountManager.getInstance().getUser().data.mstid);
		// user_type is sent as the fixed value "2" here and in the cancel and confirm requests.
		requestParams.put("user_type", "2");
		requestParams.put("order_id", getIntent().getStringExtra("orderId"));
		RequestClient.request(Constant.REQUEST_GET, C.php.PRODUCT_ORDER_DETAIL, requestParams, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					ProductOrderDetailInfo productOrderDetailInfo = GsonTools.changeGsonToBean(content, ProductOrderDetailInfo.class);
					// ret 0 is the success code. Any other ret, a body Gson cannot parse
					// (JsonSyntaxException) or a transport failure all end in the same
					// server-error toast and leave the loading view shown.
					if ( productOrderDetailInfo.ret == 0 ) {
						hideLoadingView();
						updateUI(productOrderDetailInfo);
					} else {
						AppUtil.makeText(ProductOrderDetailActivity.this, getResources().getString(R.string.server_error));
					}
				} catch (JsonSyntaxException e) {
					AppUtil.makeText(ProductOrderDetailActivity.this, getResources().getString(R.string.server_error));
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				AppUtil.makeText(ProductOrderDetailActivity.this, getResources().getString(R.string.server_error));
			}
		});
		
	}
	
	private void updateUI(ProductOrderDetailInfo productOrderDetailInfo) {
		this.productOrderDetailInfo = productOrderDetailInfo;
		 /**订单号**/
		 productorderdetail_activity_ordernumber.setText(productOrderDetailInfo.data.bill_no);
		 /**订单状态**/
		 productorderdetail_activity_finish_time_ll.setVisibility(View.GONE);
		 productorderdetail_activity_pay_time_ll.setVisibility(View.GONE);
		// order_status arrives as a string and is parsed as an int. For example, "3" falls into
		// the awaiting-receipt group, which shows the action row, the logistics and confirm
		// buttons, and the pay time. A value with no case leaves the action row and state text as
		// they were.
		switch (Integer.parseInt(productOrderDetailInfo.data.order_status)) {
			case -1:
			case 7: {
				// Cancelled orders (-1 or 7) have no actions, so the whole button row is hidden.
				productorderdetail_activity_ll.setVisibility(View.GONE);
				productorderdetail_activity_orderstate.setText("已取消");
				break;
			}
			case 0:
			case 1: {	/**待支付**/
				productorderdetail_activity_ll.setVisibility(View.VISIBLE);
				productorderdetail_activity_orderstate.setText("待支付");
				// The same two buttons carry different labels and handlers per status; each
				// setOnClickListener call replaces the handler set by an earlier updateUI.
				productorderdetail_activity_action1.setText("取消订单");
				productorderdetail_activity_action2.setText("去支付");
				productorderdetail_activity_action1.setOnClickListener(new View.OnClickListener() {  //取消订单
					@Override
					public void onClick(View v) {
						if ( cancleOrderDialog == null ) {
							showCancleOrderDialog();
						}
					}
				});
				productorderdetail_activity_action2.setOnClickListener(new View.OnClickListener() {  //重新支付
					@Override
					public void onClick(View v) {
						excutePay();
					}
				});
				break;
			}
			case 2:
			case 3:
			case 4:
			case 5: { /**待收货**/
				productorderdetail_activity_ll.setVisibility(View.VISIBLE);
				productorderdetail_activity_orderstate.setText("待收货");
				productorderdetail_activity_action1.setText("查看物流");
				productorderdetail_activity_action2.setText("确认收货");
				productorderdetail_activity_action1.setOnClickListener(new View.OnClickListener() {  //查看物流
					@Override
					public void onClick(View v) {
						if ( logisticsInfoDialog == null ) {
							// Reads the stored field at click time rather than the method
							// parameter.
							String logisticsState = ProductOrderDetailActivity.this.productOrderDetailInfo.data.logistics_state;
							String logisticsName = ProductOrderDetailActivity.this.productOrderDetailInfo.data.logistics_name;
							String logisticsNumber = ProductOrderDetailActivity.this.productOrderDetailInfo.data.logistics_number;
							showLogisticsInfoDialog(logisticsState, logisticsName, logisticsNumber);
						}
					}
				});
				productorderdetail_activity_action2.setOnClickListener(new View.OnClickListener() { //确认收货
					@Override
					public void onClick(View v) {
						if ( confirmGoodsDialog == null ) {
							showConfirmGoodsDialog();
						}
					}
				});	
				productorderdetail_activity_pay_time_ll.setVisibility(View.VISIBLE);
				// pay_time is parsed as a long before formatting, so paid statuses need it as a
				// numeric string.
				productorderdetail_activity_pay_time.setText(ShopUtils.getFormatTime(Long.parseLong(productOrderDetailInfo.data.pay_time)));
				break;
			}
			case 6: { //已完成
				productorderdetail_activity_ll.setVisibility(View.GONE);
				productorderdetail_activity_orderstate.setText("已完成");
				productorderdetail_activity_pay_time_ll.setVisibility(View.VISIBLE);
				productorderdetail_activity_finish_time_ll.setVisibility(View.VISIBLE);
				productorderdetail_activity_pay_time.setText(ShopUtils.getFormatTime(Long.parseLong(productOrderDetailInfo.data.pay_time)));
				productorderdetail_activity_finish_time.setText(ShopUtils.getFormatTime(Long.parseLong(productOrderDetailInfo.data.deal_time)));
				break;
			}
		}
		 /**详细信息列表**/
		 productorderdetail_activity_item_ll.removeAllViews();
		 // Inflates one section per entry in sp_list: the shop name above a grid whose adapter
		 // gets that shop's goods_list.
		 for (ProductOrderDetailInfo.Data.SpList spList : productOrderDetailInfo.data.sp_list) {
			 View view = View.inflate(this, R.layout.product_order_detail_activity_ll_item, null);
			 MyGridView productorderdetail_activity_gv = (MyGridView)view.findViewById(R.id.productorderdetail_activity_gv);
			 TextView productorderdetail_activity_companyname = (TextView)view.findViewById(R.id.productorderdetail_activity_companyname);
			 productorderdetail_activity_gv.setAdapter(new ProductOrderDetailGvAdapter(this, spList.goods_list));
			 productorderdetail_activity_companyname.setText(spList.sp_name);
			 productorderdetail_activity_item_ll.addView(view);
		 }
		 /**配送地址**/
		 productorderdetail_activity_orderaddress.setText(productOrderDetailInfo.data.delivery_address);
		 /**收货人**/
		 productorderdetail_activity_acceptuser.setText(productOrderDetailInfo.data.accept_name + "  " + productOrderDetailInfo.data.telephone);
		 /**商品小计**/
		 productorderdetail_activity_total_price.setText("¥"+ShopUtils.getFormatPrice(productOrderDetailInfo.data.total_price));
		 /**优惠折扣**/
		 productorderdetail_activity_preferential_price.setText("-¥"+ShopUtils.getFormatPrice(productOrderDetailInfo.data.discount));
		 /**实付款**/
		 productorderdetail_activity_pay_price.setText("¥"+ShopUtils.getFormatPrice(productOrderDetailInfo.data.payment_price));
		 /**下单时间**/
		 productorderdetail_activity_order_time.setText(ShopUtils.getFormatTime(Long.parseLong(productOrderDetailInfo.data.submit_time)));
		 
		 /**下单人**/
		 if ( "1".equals("2") ) {
			 productorderdetail_activity_order_people_ll.setVisibility(View.VISIBLE);
			 productorderdetail_activity_orderpeople.setText(AccountManager.getInstance().getUser().data.nick);
		 }
	}

	@Override
	public void onClick(View v) {
		// Only the title bar's left image is registered with this listener, in initView, and it
		// closes the screen.
		switch (v.getId()) {
			case R.id.title_iv_left: {
				finish();
				break;
			}
		}
	}
	
	private void showCancleOrderDialog() {
		// The dialog has an empty title and a message from a string resource; only OK goes on to
		// cancel the order, and Cancel does nothing.
		CustomDialog.showDialogue(this, "", getString(R.string.select_text2), new CustomDialog.ButtonCallBack() {
			@Override
			public void onOk(View v) {
				cancleOrder();
			}
			@Override
			public void onCancel(View v) {}
		});
	}
	
	private void showConfirmGoodsDialog() {
		CustomDialog.showDialogue(this, "", getString(R.string.select_text3), new CustomDialog.ButtonCallBack() {
			@Override
			public void onOk(View v) {
				confirmGoods();
			}
			@Override
			public void onCancel(View v) {}
		});
	}
	
	/**
	 * Despite the method name, this starts LogisticsActivity. It passes the shipping state as a
	 * label, plus the carrier name and tracking number as extras.
	 */
	private void showLogisticsInfoDialog(String state, String corporation, String code) {
		String tmpState;
		// Boolean.parseBoolean is true only for "true" in any letter case, so null or any other
		// logistics_state shows the not-shipped label.
		if ( Boolean.parseBoolean(state) ) {
			tmpState = "已发货";
		} else {
			tmpState = "未发货";
		}
		Intent intent = new Intent();
		intent.putExtra("state", tmpState);
		intent.putExtra("corporation", corporation);
		intent.putExtra("code", code);
		intent.setClass(getApplicationContext(), LogisticsActivity.class);
		startActivity(intent);
	}
	
	private void cancleOrder() {
		String user_type = "2";
		// user_id and user_type go in the URL query, while order_id goes in the POST body. The
		// order id comes from the launching intent, not from the loaded order.
		String url = C.php.CANCLE_ORDER + "?user_id=" + AccountManager.getInstance().getUser().data.mstid + "&user_type=" + user_type;
		RequestParams requestParams = new RequestParams();
		requestParams.put("order_id", getIntent().getStringExtra("orderId"));
		RequestClient.request(Constant.REQUEST_POST, url, requestParams, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					// Only the ret field of the reply is read, with org.json. A body that is not
					// JSON or lacks ret throws, and the catch turns that into the server-error
					// toast.
					JSONObject jsonObject = new JSONObject(content);
					int ret = jsonObject.getInt("ret");
					if ( ret == 0 ) {
						ShopUtils.showToast(ProductOrderDetailActivity.this, "取消成功");
						// This broadcast action is one the order list registers for, so its pages
						// refresh. initData then reloads this screen, so the status and buttons
						// reflect the cancellation.
						sendBroadcast(new Intent("receiver_shoporder_refresh_result"));
						initData();
					} else {
						AppUtil.makeText(ProductOrderDetailActivity.this, getResources().getString(R.string.server_error));
					}
				} catch (Exception e) {
					AppUtil.makeText(ProductOrderDetailActivity.this, getResources().getString(R.string.server_error));
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				AppUtil.makeText(ProductOrderDetailActivity.this, getResources().getString(R.string.server_error));
			}
		});
	}
	
	/**
	 * Uses the same request shape and success path as cancelOrder, against the confirm-receipt
	 * endpoint.
	 */
	private void confirmGoods() {
		String user_type = "2";
		String url = C.php.CONFIRM_GOODS + "?user_id=" + AccountManager.getInstance().getUser().data.mstid + "&user_type=" + user_type;
		RequestParams requestParams = new RequestParams();
		requestParams.put("order_id", getIntent().getStringExtra("orderId"));
		RequestClient.request(Constant.REQUEST_POST, url, requestParams, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject jsonObject = new JSONObject(content);
					int ret = jsonObject.getInt("ret");
					if ( ret == 0 ) {
						ShopUtils.showToast(ProductOrderDetailActivity.this, "确认成功");
						sendBroadcast(new Intent("receiver_shoporder_refresh_result"));
						initData();
					} else {
						AppUtil.makeText(ProductOrderDetailActivity.this, getResources().getString(R.string.server_error));
					}
				} catch (Exception e) {
					AppUtil.makeText(ProductOrderDetailActivity.this, getResources().getString(R.string.server_error));
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				AppUtil.makeText(ProductOrderDetailActivity.this, getResources().getString(R.string.server_error));
			}
		});
	}
	
	/**
	 * Opens the payment channel screen with the stored order's id, bill number and payment price.
	 */
	private void excutePay() {
		Intent intent = new Intent(this, PayChannelActivity.class);
		intent.putExtra("orderId", productOrderDetailInfo.data.order_id);
		intent.putExtra("orderNumber", productOrderDetailInfo.data.bill_no);
		intent.putExtra("payTotalPrice", productOrderDetailInfo.data.payment_price);
		String orderName = "示例商城商品";
		// A product's name is used as the order name only when the order has exactly one shop with
		// exactly one item. One shop with two items, or two shops, keeps the generic name.
		if ( productOrderDetailInfo.data.sp_list.size() == 1 ) {
			if ( productOrderDetailInfo.data.sp_list.get(0).goods_list.size() == 1 ) {
				orderName = productOrderDetailInfo.data.sp_list.get(0).goods_list.get(0).goods_name;
			}
		}
		intent.putExtra("orderName", orderName);
		startActivity(intent);
	}
	
	/**
	 * Builds the screen from a bundled asset file instead of the server, through the same updateUI
	 * path.
	 */
	private void test() {
		String json = ShopUtils.readAssetFile(ProductOrderDetailActivity.this, "product_order_detail_test.json");
		ProductOrderDetailInfo productOrderDetailInfo = GsonTools.changeGsonToBean(json, ProductOrderDetailInfo.class);
		updateUI(productOrderDetailInfo);
	}

}
