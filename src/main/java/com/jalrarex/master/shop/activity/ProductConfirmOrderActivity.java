/*
 * Builds the order-confirmation screen. It reads the receiver's name, phone and address saved
 * under the current user's id and lists the products from the "payInfo" intent extra, grouped by
 * company, with their total. On commit it posts the goods list and receiver details, then opens
 * PayChannelActivity using the order data the server returns. A successful payment result opens
 * the order detail screen. A pay-result broadcast, or the title's left icon, closes this screen.
 */
package com.jalrarex.master.shop.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.payment.PayChannelActivity;
import com.jalrarex.master.shop.adapter.ProductConfirmOrderActivityGvAdapter;
import com.jalrarex.master.shop.domain.CompanyInfo;
import com.jalrarex.master.shop.domain.OrderResultInfo;
import com.jalrarex.master.shop.domain.PayInfo;
import com.jalrarex.master.shop.domain.ProductInfo;
import com.jalrarex.master.shop.ui.MyGridView;
import com.jalrarex.master.shop.utils.GsonTools;
import com.jalrarex.master.shop.utils.SharePrefUtil;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class ProductConfirmOrderActivity extends BaseActivity implements
		OnClickListener {
	private TextView productconfirm_order_activity_tv1;
	private TextView productconfirm_order_activity_name,productconfirm_order_activity_address;
	private TextView productconfirm_order_activity_tv2;
	private LinearLayout productconfirm_order_activity_ll;
	private TextView productconfirm_order_activity_total_price;
	private TextView productconfirm_order_activity_preferential_price;
	private TextView productconfirm_order_activity_pay_totalprice;
	private TextView productconfirm_order_activity_commit;
	/**
	 * Request code for PayChannelActivity; onActivityResult matches it to move on to the order
	 * detail screen.
	 */
	private final int resultConfirmCode=10000;
	private OrderBroadcastReceiver orderBroadcastReceiver;
	private RelativeLayout productconfirm_order_activity_address_add_rl;
	/**
	 * Request code for ConsigneeInfoActivity; its result replaces the three receiver fields below.
	 */
	private final int request_consigneeinfo_code=10001;
	/**
	 * Receiver details, first filled from saved defaults in initData and later from the consignee
	 * screen. commitOrder refuses to send unless all three are non-empty.
	 */
	private String orderAddress,people="",tel;
	private RelativeLayout productconfirm_order_activity_address_info;
	private TextView productconfirm_order_activity_address_no_tv;
	private String type;
	/**
	 * Kept so excutePay can choose the order name; commitOrder reads its own copy from the intent
	 * instead.
	 */
	private PayInfo payInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productconfirm_order_activity_layout);
		initView();
		// Opened without "type": initView has refused it and finished the screen.
		if (isFinishing()) return;
		initData();
		initRecevier();
	}

	private void initView() {
		// The views are looked up only when the intent carries "type"; that value is later sent
		// with the order request. Without it the screen is closed.
		if (getIntent().hasExtra("type")) {
			type=getIntent().getStringExtra("type");
			productconfirm_order_activity_tv1 = (TextView) findViewById(R.id.productconfirm_order_activity_tv1);
			productconfirm_order_activity_name = (TextView) findViewById(R.id.productconfirm_order_activity_name);
			productconfirm_order_activity_tv2 = (TextView) findViewById(R.id.productconfirm_order_activity_tv2);
			productconfirm_order_activity_address=(TextView)findViewById(R.id.productconfirm_order_activity_address);
			productconfirm_order_activity_ll = (LinearLayout) findViewById(R.id.productconfirm_order_activity_ll);
			productconfirm_order_activity_total_price = (TextView) findViewById(R.id.productconfirm_order_activity_total_price);
			productconfirm_order_activity_preferential_price = (TextView) findViewById(R.id.productconfirm_order_activity_preferential_price);
			productconfirm_order_activity_pay_totalprice = (TextView) findViewById(R.id.productconfirm_order_activity_pay_totalprice);
			productconfirm_order_activity_commit = (TextView) findViewById(R.id.productconfirm_order_activity_commit);
			productconfirm_order_activity_commit.setOnClickListener(this);
			productconfirm_order_activity_address_add_rl=(RelativeLayout) findViewById(R.id.productconfirm_order_activity_address_add_rl);
			productconfirm_order_activity_address_add_rl.setOnClickListener(this);
			productconfirm_order_activity_address_info=(RelativeLayout) findViewById(R.id.productconfirm_order_activity_address_info);
			productconfirm_order_activity_address_no_tv=(TextView) findViewById(R.id.productconfirm_order_activity_address_no_tv);
			showTopView(true);
			setTopTitleText("确认订单");
			getTopLeftImageView().setOnClickListener(this);
		}else {
			AppUtil.makeText(getApplicationContext(), "非法跳转");
			finish();
		}
	}

	/**
	 * If any of the three saved receiver values is empty, a "no address" placeholder shows in
	 * place of the receiver block.
	 */
	private void initData() {
		orderAddress=getDefaultAddress();
		people=getDefaultPeople();
		tel=getDefaultTel();
		if (TextUtils.isEmpty(orderAddress)||TextUtils.isEmpty(people)||TextUtils.isEmpty(tel)) {
			productconfirm_order_activity_address_no_tv.setVisibility(View.VISIBLE);
			productconfirm_order_activity_address_info.setVisibility(View.GONE);
		}else {
			productconfirm_order_activity_name.setText("收货人:"+people+ " "+tel);
			productconfirm_order_activity_address.setText("收货地址:"+orderAddress);
			productconfirm_order_activity_address_no_tv.setVisibility(View.GONE);
			productconfirm_order_activity_address_info.setVisibility(View.VISIBLE);
		}
		// Each company becomes one inflated block holding its name and a grid of its products,
		// stacked in the linear layout in list order.
		payInfo = (PayInfo) getIntent().getSerializableExtra("payInfo");
		if (payInfo != null && payInfo.companyInfoList != null
				&& payInfo.companyInfoList.size() > 0) {
			for (CompanyInfo companyInfo : payInfo.companyInfoList) {
				View view = View.inflate(this,
						R.layout.productconfirm_order_activity_category, null);
				((TextView) view
						.findViewById(R.id.productconfirm_order_activity_gorycate_name))
						.setText(companyInfo.companyName);
				((MyGridView) view
						.findViewById(R.id.productconfirm_order_activity_gorycate_gv))
						.setAdapter(new ProductConfirmOrderActivityGvAdapter(
								this, companyInfo.productInfoList));
				((MyGridView) view
						.findViewById(R.id.productconfirm_order_activity_gorycate_gv))
						.setFocusable(false);
				productconfirm_order_activity_ll.addView(view);
			}
		}
		// No discount is applied, so the amount to pay shows the same figure as the total, with a
		// fixed zero discount between them.
		productconfirm_order_activity_total_price.setText("¥"
				+ ShopUtils.getFormatPrice(getTotalPrice(payInfo)));
		productconfirm_order_activity_preferential_price.setText("-¥0.00");
		productconfirm_order_activity_pay_totalprice.setText("¥"
				+ ShopUtils.getFormatPrice(getTotalPrice(payInfo)));
	}

	/**
	 * Registered only after initView succeeds; onDestroy relies on the null check when the screen
	 * was closed before this point.
	 */
	private void initRecevier() {
		orderBroadcastReceiver = new OrderBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_receiver_shop_pay_result");
		registerReceiver(orderBroadcastReceiver, intentFilter);
	}
	
	/**
	 * Key is a fixed prefix plus the user's mstid, so each account keeps its own default. The ""
	 * default is what initData treats as no saved address.
	 */
	private String getDefaultAddress(){
		return AppUtil.getString(getApplicationContext(), "master_default_address_"+AccountManager.getInstance().getUser().data.mstid,"");
	}
	
	private String getDefaultPeople(){
		return AppUtil.getString(getApplicationContext(), "master_default_people_"+AccountManager.getInstance().getUser().data.mstid, "");
	}
	
	private String getDefaultTel(){
		return AppUtil.getString(getApplicationContext(), "master_default_tel_"+AccountManager.getInstance().getUser().data.mstid, "");
	}
	
	/**
	 * Inner class, so finish() closes this activity when the payment flow broadcasts its result
	 * action.
	 */
	class OrderBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action_receiver_shop_pay_result".equals(intent
					.getAction())) {
				finish();
			}
		}

	}

	/**
	 * The address row sends the current address to ConsigneeInfoActivity and waits for a result
	 * under request_consigneeinfo_code.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.title_iv_left:
			finish();
			break;
		case R.id.productconfirm_order_activity_commit:
			commitOrder();
			break;
		case R.id.productconfirm_order_activity_address_add_rl:
			intent = new Intent(this,ConsigneeInfoActivity.class);
			intent.putExtra("address", orderAddress);
			startActivityForResult(intent, request_consigneeinfo_code);
			break;

		default:
			break;
		}
	}

	/**
	 * Flattens every product of every company into id and count pairs, which are serialized to
	 * JSON as commit_info.
	 */
	private void commitOrder() {

		PayInfo payInfo = (PayInfo) getIntent().getSerializableExtra("payInfo");
		ConfirmOrderInfo confirmOrderInfo = new ConfirmOrderInfo();
		confirmOrderInfo.goodsList = new ArrayList<ConfirmOrderProductInfo>();
		if (payInfo != null&&payInfo.companyInfoList != null
				&& payInfo.companyInfoList.size() > 0) {
			for (CompanyInfo companyInfo : payInfo.companyInfoList) {
				for (ProductInfo productInfo : companyInfo.productInfoList) {
					ConfirmOrderProductInfo confirmOrderProductInfo = new ConfirmOrderProductInfo();
					confirmOrderProductInfo.goods_id = productInfo.productId;
					confirmOrderProductInfo.goods_count = productInfo.productNumber;
					confirmOrderInfo.goodsList.add(confirmOrderProductInfo);
				}
			}
		}
		// Checks run in order: an empty goods list shows a data-error toast, then a missing
		// receiver field shows a pick-address toast, and only then is the request sent.
		if (confirmOrderInfo.goodsList != null && confirmOrderInfo.goodsList.size() > 0) {
			if (TextUtils.isEmpty(people)||TextUtils.isEmpty(tel)||TextUtils.isEmpty(orderAddress)) {
				ShopUtils.showToast(this, "请选择收货地址");
				return;
			}
			RequestParams requestParams = new RequestParams();
			// User id and a fixed user_type of 2 go in the query string; the receiver fields and
			// the intent's type go in the POST body.
			String url = C.php.COMMIT_ORDER+"?user_id="+AccountManager.getInstance().getUser().data.mstid+"&user_type=2";
			requestParams.put("commit_info", GsonTools.createGsonString(confirmOrderInfo));
			requestParams.put("name", people);
			requestParams.put("tel", tel);
			requestParams.put("address", orderAddress);
			requestParams.put("type", type);
			RequestClient.request(Constant.REQUEST_POST,
					url,requestParams,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							LogUtil.i("ProductConfirmOrderActivity", content);
							try {
								OrderResultInfo orderResultInfo = GsonTools
										.changeGsonToBean(content,
												OrderResultInfo.class);
								// Only ret 0 moves on to payment. Any other ret, a body Gson
								// cannot parse, or a network failure all show the same
								// server-error text.
								if (orderResultInfo.ret == 0) {
									excutePay(orderResultInfo);
								} else {
									AppUtil.makeText(
											ProductConfirmOrderActivity.this, 
											getResources().getString(
													R.string.server_error));
								}
							} catch (JsonSyntaxException e) {
								AppUtil.makeText(ProductConfirmOrderActivity.this, 
										getResources().getString(
												R.string.server_error));
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							LogUtil.i("ProductConfirmOrderActivity", content);
							AppUtil.makeText(ProductConfirmOrderActivity.this, 
									getResources().getString(
											R.string.server_error));
						}
					});
		} else {
			ShopUtils.showToast(this, "未知的数据异常");
		}
	}

	/**
	 * The payment screen gets the order id, bill number and total price from the server response,
	 * not the locally computed total.
	 */
	private void excutePay(OrderResultInfo orderResultInfo) {
		Intent intent = new Intent(this, PayChannelActivity.class);
		intent.putExtra("orderId", orderResultInfo.data.order_id);
		intent.putExtra("orderNumber", orderResultInfo.data.bill_no);
		intent.putExtra("payTotalPrice", orderResultInfo.data.total_price);
		String orderName="示例商城商品";
		// A real product name is used only when there is exactly one company with exactly one
		// product; for example, two companies, or one company with three products, keep the fixed
		// label.
		if (payInfo!=null&&payInfo.companyInfoList!=null&&payInfo.companyInfoList.size()==1&&
				payInfo.companyInfoList.get(0).productInfoList!=null&&payInfo.companyInfoList.get(0).productInfoList.size()==1&&
				payInfo.companyInfoList.get(0).productInfoList.get(0)!=null) {
			orderName=payInfo.companyInfoList.get(0).productInfoList.get(0).productName;
		}
		intent.putExtra("orderName",orderName);
		startActivityForResult(intent, resultConfirmCode);
		// Runs after the payment screen starts, whatever the payment outcome turns out to be.
		saveUpdateFlag();
	}
	
	/**
	 * Sets the shared-preference boolean only when enterWay equals "ShoppingCartActivity"; any
	 * other value, or no extra, leaves it untouched.
	 */
	private void saveUpdateFlag(){
		String enterWay=getIntent().getStringExtra("enterWay");
		if (!ShopUtils.isEmpty(enterWay)) {
			if ("ShoppingCartActivity".equals(enterWay)) {
				SharePrefUtil.saveBoolean(this, "ShoppingCartActivityUpdateFlag", true);
			}
		}
	}

	/**
	 * Sums price times count over every product and returns it as a string. The price is rounded
	 * to whole cents and the count must be a whole-number string for Integer.parseInt; for example
	 * price "1200" and count "3" add 3600. The sum is a plain int.
	 */
	private String getTotalPrice(PayInfo payInfo) {
		int totalPrice = 0;
		if (payInfo != null&&payInfo.companyInfoList != null
				&& payInfo.companyInfoList.size() > 0) {
			for (CompanyInfo companyInfo : payInfo.companyInfoList) {
				for (ProductInfo productInfo : companyInfo.productInfoList) {
					totalPrice = totalPrice
							+ ShopUtils.getPriceCents(productInfo.productPrice)
							* Integer.parseInt(productInfo.productNumber);
				}
			}
		}
		return String.valueOf(totalPrice);
	}

	/**
	 * One goods entry of the commit_info payload.
	 */
	public class ConfirmOrderProductInfo {
		public String goods_id;
		public String goods_count;
	}

	/**
	 * Root object serialized into commit_info.
	 */
	public class ConfirmOrderInfo {
		public List<ConfirmOrderProductInfo> goodsList;
	}

	/**
	 * Feeds a canned response from the asset order_result_data.json straight into excutePay, with
	 * no network request.
	 */
	private void test() {
		String json = ShopUtils.readAssetFile(ProductConfirmOrderActivity.this,
				"order_result_data.json");
		OrderResultInfo orderResultInfo = GsonTools.changeGsonToBean(
				json, OrderResultInfo.class);
		excutePay(orderResultInfo);
	}

	/**
	 * Both cases act only on RESULT_OK, so a cancelled screen changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case resultConfirmCode:
			if (Activity.RESULT_OK==resultCode) {
				// Without an orderId extra this screen stays open even after a successful payment
				// result.
				if (data!=null&&data.hasExtra("orderId")) {
					String order_id=data.getStringExtra("orderId");
					Intent intent=new Intent();
					intent.putExtra("orderId", order_id);
					intent.setComponent(new ComponentName(getApplicationContext(), ProductOrderDetailActivity.class));
					startActivity(intent);
					finish();
				}
			}
			break;
		case request_consigneeinfo_code:
			if (Activity.RESULT_OK==resultCode) {
				if (data!=null) {
					// All three fields are overwritten before the empty check, so an empty address
					// from the consignee screen leaves commit blocked until another choice is
					// made.
					orderAddress=data.getStringExtra("address");
					tel=data.getStringExtra("tel");
					people=data.getStringExtra("people");
					// Saving and the display update happen only for a non-empty address; people
					// and tel are saved alongside it under the same user id.
					if (!TextUtils.isEmpty(orderAddress)) {
						AppUtil.putString(getApplicationContext(), orderAddress,"master_default_address_"+AccountManager.getInstance().getUser().data.mstid);
						AppUtil.putString(getApplicationContext(), people,"master_default_people_"+AccountManager.getInstance().getUser().data.mstid);
						AppUtil.putString(getApplicationContext(), tel, "master_default_tel_"+AccountManager.getInstance().getUser().data.mstid);
						productconfirm_order_activity_address.setText("收货地址:"+orderAddress);
						productconfirm_order_activity_name.setText("收货人:"+people+" "+tel);
						productconfirm_order_activity_address_no_tv.setVisibility(View.GONE);
						productconfirm_order_activity_address_info.setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The receiver is null when initView closed the screen, because onCreate returned before
	 * initRecevier ran.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (orderBroadcastReceiver != null) {
			unregisterReceiver(orderBroadcastReceiver);
		}
	}
}
