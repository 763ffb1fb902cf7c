/*
 * Lists the user's favourite products page by page. initData asks for page page of size pageSize
 * for this mstid, and each successful reply is appended to productList, the same list lvAdapter
 * shows. Scrolling to the last row asks for the next page, and loadFailed rolls it back if that
 * request fails. The first reply decides whether the list or the empty-data label shows. A row tap
 * opens ProductDetailActivity. onStart rebuilds everything from page 1 when the
 * ProductCollectionActivityUpdateFlag preference is true, then clears the flag.
 */
package com.jalrarex.master.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.shop.adapter.ProductCollectionActivityLvAdapter;
import com.jalrarex.master.shop.domain.ProductCollectionInfo;
import com.jalrarex.master.shop.utils.GsonTools;
import com.jalrarex.master.shop.utils.SharePrefUtil;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 产品收藏
 */
public class ProductCollectionActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	/** 列表显示 */
	private ListView productcollection_activity_lv;
	/** 没有数据时显示 */
	private TextView productcollection_activity_tv_nodata;
	/** 产品集合数据 */
	private List<ProductCollectionInfo.Data> productList;
	/** 当前显示页 */
	private int page = 1;
	/** 每页显示条数 */
	private int pageSize = 10;
	/** lv最后的位置 */
	private int lastPosition = 0;
	/** 第一次数据成功加载 */
	private boolean firstLoader = true;
	/** 产品集合适配器 */
	private ProductCollectionActivityLvAdapter lvAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productcollection_activity_layout);
		initView();
		initData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		productcollection_activity_lv = (ListView) findViewById(R.id.productcollection_activity_lv);
		productcollection_activity_tv_nodata = (TextView) findViewById(R.id.productcollection_activity_tv_nodata);
		productcollection_activity_lv.setOnScrollListener(this);
		productcollection_activity_lv.setOnItemClickListener(this);
		productList = new ArrayList<ProductCollectionInfo.Data>();
		// The adapter wraps this same list instance, so addAll followed by notifyDataSetChanged is
		// enough to show new rows.
		lvAdapter = new ProductCollectionActivityLvAdapter(this, productList, "1");
		productcollection_activity_lv.setAdapter(lvAdapter);

		showTopView(true);
		setTopTitleText("我的收藏");
		getTopLeftImageView().setOnClickListener(this);
		// The loading view stays up until the first reply, success or failure.
		showLoadingView();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("user_id", AccountManager.getInstance().getUser().data.mstid);
		requestParams.put("user_type", "2");
		requestParams.put("page", String.valueOf(page));
		requestParams.put("page_count", String.valueOf(pageSize));
		RequestClient.request(Constant.REQUEST_GET, C.php.PRODUCT_COLLECTION, requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					ProductCollectionInfo productCollectionInfo = GsonTools.changeGsonToBean(content,
							ProductCollectionInfo.class);
					// Any ret other than 0 is treated like a network failure: toast plus rollback.
					if (productCollectionInfo.ret == 0) {
						hideLoadingView();
						updateUI(productCollectionInfo);
					} else {
						AppUtil.makeText(ProductCollectionActivity.this,
								getResources().getString(R.string.server_error));
						loadFailed();
					}
				} catch (JsonSyntaxException e) {
					AppUtil.makeText(ProductCollectionActivity.this, getResources().getString(R.string.server_error));
					loadFailed();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				AppUtil.makeText(ProductCollectionActivity.this, getResources().getString(R.string.server_error));
				loadFailed();
			}
		});
	}

	/**
	 * A failed request hides the loading view. A failed next page takes page and lastPosition
	 * back, so scrolling to the end again asks for that page once more.
	 */
	private void loadFailed() {
		hideLoadingView();
		// Page 1 is never decremented; a failed first load just hides the loading view and leaves
		// the list empty.
		if (page > 1) {
			page--;
			lastPosition = 0;
		}
	}

	/**
	 * 更新界面
	 * 
	 * @param productCollectionInfo
	 */
	private void updateUI(ProductCollectionInfo productCollectionInfo) {
		if (productCollectionInfo.data != null && productCollectionInfo.data.size() > 0) {
			// Rows are appended without checking for duplicates, so asking for a page twice would
			// list its products twice.
			productList.addAll(productCollectionInfo.data);
			lvAdapter.notifyDataSetChanged();
			// Only the first reply switches between list and empty label; later empty pages leave
			// the list showing.
			if (firstLoader) {
				productcollection_activity_tv_nodata.setVisibility(View.GONE);
				productcollection_activity_lv.setVisibility(View.VISIBLE);
			}
		} else {
			/** 第一次请求数据时服务器没有返回数据，显示空数据 */
			if (firstLoader) {
				productcollection_activity_tv_nodata.setVisibility(View.VISIBLE);
				productcollection_activity_lv.setVisibility(View.GONE);
			}
		}
		// Cleared after the first reply even when it was empty, so later pages never bring back
		// the empty-data label.
		if (firstLoader) {
			firstLoader = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_left:
			this.finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with 10 rows, stopping with row 9 last visible asks for page 2 and stores
		// lastPosition 9. Stopping on row 9 again asks for nothing. After page 2 adds 10 rows the
		// end is row 19, and an empty page 2 leaves the end at 9, so no further request is made
		// there.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			if (lastPosition != view.getLastVisiblePosition()) {
				/** 获取页码 */
				page++;
				lastPosition = view.getLastVisiblePosition();
				initData();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ProductDetailActivity.class);
		// position maps straight onto productList, because the adapter was built on that list.
		intent.putExtra("productId", productList.get(position).goods_id);
		intent.putExtra("enterWay", "ProductCollectionActivity");
		startActivity(intent);
	}

	/**
	 * 在onStart()方法内获取'ProductCollectionActivityUpdateFlag'是否为true，如果为true更新集合的数据
	 */
	@Override
	protected void onStart() {
		super.onStart();
		/** 判断是否更新 */
		if (SharePrefUtil.getBoolean(this, "ProductCollectionActivityUpdateFlag", false)) {
			// A new list and adapter drop the old rows, so the reload starts clean instead of
			// appending to what was shown.
			page = 1;
			pageSize = 10;
			lastPosition = 0;
			firstLoader = true;
			productList = new ArrayList<ProductCollectionInfo.Data>();
			lvAdapter = new ProductCollectionActivityLvAdapter(this, productList, "1");
			productcollection_activity_lv.setAdapter(lvAdapter);
			initData();
			// The flag is cleared as soon as the request is sent, without waiting for its reply.
			SharePrefUtil.saveBoolean(this, "ProductCollectionActivityUpdateFlag", false);
		}

	}

	private void test() {
		String json = ShopUtils.readAssetFile(this, "product_collection_data_test.json");
		ProductCollectionInfo productCollectionInfo = GsonTools.changeGsonToBean(json, ProductCollectionInfo.class);
		// Reads sample data from the assets file; at page 4 the data is cleared and nulled so
		// updateUI takes its empty branch.
		if (page == 4) {
			productCollectionInfo.data.clear();
			productCollectionInfo.data = null;
		}
		updateUI(productCollectionInfo);
	}
}
