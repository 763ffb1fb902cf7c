/*
 * Shows a paged list of technical-certification companies and opens Act_Auth_tech for the tapped
 * one. initData binds the adapter to the shared data list and fetches page 1. Each later page is
 * fetched when the LoadMoreListView calls loadMore. A good response advances curPage, appends its
 * companies to data and passes their count to the list. A failure calls loadMoreFail and leaves
 * curPage unchanged, so the next load asks for the same page again. The personal info received as
 * "info" is forwarded with each selection.
 */
package com.jalrarex.master.account.authent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LoadMoreListView;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AsyncHttpResponseHandler_Coustom;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择技术认证
 */
public class ActAuthTechSelect extends BaseActivity implements AdapterView.OnItemClickListener, LoadMoreListView.LoadMoreListener, View.OnClickListener {
	private final String TAG = "ActAuthTechSelect";
	private LoadMoreListView auth_tech_select_lmlv;
	private int pageSize = 10;
	/**
	 * Next page to request, counted from 1, and advanced only after a successful response.
	 */
	private int curPage = 1;
	private List<AuthTechInfo.Company> data = new ArrayList<>();
	private AuthTechSelectAdapter adapter;
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy.
	 */
	public static ActAuthTechSelect actAuthTechSelect;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_tech_select);
		actAuthTechSelect = this;
		initView();
		initData();
		initEvent();
	}

	private void initView() {
		showTopView(true);
		getTopLeftImageView().setOnClickListener(this);
		setTopTitleText("选择认证");
		auth_tech_select_lmlv = (LoadMoreListView) getViewById(R.id.auth_tech_select_lmlv);
	}

	private void initData() {
		// The adapter shares the list that responses append to, so notifyDataSetChanged alone is
		// enough to show new rows.
		adapter = new AuthTechSelectAdapter(getApplicationContext(), data);
		auth_tech_select_lmlv.setLoadMoreAdapter(adapter);
		auth_tech_select_lmlv.setPageSize(pageSize);
		requestData();//请求技术认证公司列表
	}

	private void initEvent() {
		auth_tech_select_lmlv.setOnItemClickListener(this);
		auth_tech_select_lmlv.setLoadMoreListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {//点击item
		// Taps at positions beyond the loaded companies are ignored.
		if(pos < data.size()){
			Intent intent = new Intent(getApplicationContext(), Act_Auth_tech.class);
			intent.putExtra("data", data.get(pos));
			// The certification info this screen received is passed on unchanged beside the chosen
			// company.
			intent.putExtra("info", getIntent().getSerializableExtra("info"));//传递认证个人信息
			startActivity(intent);
		}
	}

	@Override
	public void loadMore() {
		requestData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_iv_left:
				showFinishDialog();
				break;
		}
	}

	/**
	 * 请求技术认证公司列表
	 */
	private void requestData() {
		RequestParams params = new RequestParams();
		params.put("page", curPage + "");
		params.put("page_size", pageSize + "");
		RequestClient.request(Constant.REQUEST_GET, C.php.company_list, params, new AsyncHttpResponseHandler_Coustom(this) {
			@Override
			public void onSuccess(int statusCode, String message) {
				super.onSuccess(statusCode, message);
				LogUtil.d(TAG, "content:" + message);
				try {
					AuthTechInfo info = new Gson().fromJson(message, AuthTechInfo.class);
					if ("OK".equals(info.result)) {
						// With a page size of 10, a first full reply moves curPage from 1 to 2 and
						// reports 10 received items to the list.
						curPage ++;
						auth_tech_select_lmlv.loadMoreState(info.message.list.size());
						data.addAll(info.message.list);
						adapter.notifyDataSetChanged();
						return;
					}
				} catch (JsonSyntaxException e) {
					LogUtil.d(TAG, e.toString());
				}
				// Reached when result is not "OK" or the body cannot be parsed, so the page stays
				// the same for a retry.
				auth_tech_select_lmlv.loadMoreFail();
			}
			@Override
			public void onFailure(Throwable error, String message) {
				auth_tech_select_lmlv.loadMoreFail();
			}
		});
	}
	private void showFinishDialog(){
		// Finishes at once without asking for confirmation.
		this.finish();
	}
	@Override
	public void onBackPressed() {
		showFinishDialog();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static handle stops it from keeping a destroyed activity reachable.
		actAuthTechSelect = null;
	}
}
