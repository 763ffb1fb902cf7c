/*
 * Shows one tab of the user's order list, filtered by orderType, and pages through it from the
 * server. initData sends one request for the current page. A reply with ret 0 appends its orders
 * to orderList, which the adapter shares; any error shows a toast, and loadFailed takes page back.
 * onScrollStateChanged advances page and calls initData when the list comes to rest on its last
 * row. updateCurrentPage clears everything and reloads from page 1.
 */
package com.jalrarex.master.shop.page;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.shop.activity.ProductOrderListActivity;
import com.jalrarex.master.shop.adapter.ProductOrderListSubPageLvAdapter;
import com.jalrarex.master.shop.domain.ProductOrderListInfo;
import com.jalrarex.master.shop.domain.ProductOrderListInfo.Data;
import com.jalrarex.master.shop.utils.GsonTools;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * @see 订单列表子页面
 * */

public class ProductOrderListSubPage extends BasePage implements OnScrollListener
{
	private ListView prodcutorderlist_subpage_lv;
	
	private List<Data> orderList;
	
	/**
	 * page is 1-based and grows by one each time the list is scrolled to its end. pageSize is
	 * sent as page_count.
	 */
	private int page = 1;
	private int pageSize = 10;
	/**
	 * The last visible position that triggered a load. It keeps the same bottom row from
	 * requesting the next page twice, unless that request failed.
	 */
	private int lastPosition  = 0;

	/**订单类型**/
	private int orderType;
	
	private ProductOrderListSubPageLvAdapter lvAdapter;
	/**
	 * The constructor casts context, so this page may only be created from a
	 * ProductOrderListActivity; any other Context throws ClassCastException.
	 */
	private ProductOrderListActivity activity;
	public ProductOrderListSubPage(Context context, int orderType)
	{
		super(context);
		// These fields are assigned after super returns. initView, which the base constructor
		// runs, therefore sees orderType as 0 and activity as null, and only later calls can use
		// them.
		this.orderType = orderType;
		this.activity = (ProductOrderListActivity) context;
	}

	@Override
	public void initView()
	{
		view = View.inflate(context, R.layout.productorderlist_subpage_layout, null);
		
		prodcutorderlist_subpage_lv = (ListView) view.findViewById(R.id.prodcutorderlist_subpage_lv);
		
		prodcutorderlist_subpage_lv.setOnScrollListener(this);
		
		orderList = new ArrayList<Data>();
		
		lvAdapter = new ProductOrderListSubPageLvAdapter(context,  orderList, this);
		
		prodcutorderlist_subpage_lv.setAdapter(lvAdapter);
		
	}

	@Override
	public void initData()
	{
		{
			// The full loading view appears only for the first load, while the list is empty;
			// later pages load without it.
			if ( orderList.size() <= 0 )
			{
				activity.showLoadingView2();
			}
			RequestParams requestParams = new RequestParams();
			requestParams.put("user_id", AccountManager.getInstance().getUser().data.mstid);
			// user_type is fixed at 2 in this request.
			requestParams.put("user_type", "2");
			requestParams.put("page", String.valueOf(page));
			requestParams.put("page_count", String.valueOf(pageSize));
			requestParams.put("order_type", String.valueOf(orderType));
			RequestClient.request(Constant.REQUEST_GET, C.php.PRODUCT_ORDER_LIST, requestParams, new AsyncHttpResponseHandler() {
	
				@Override
				public void onSuccess(int statusCode, String content)
				{
					activity.hideLoadingView2();
					
					try
					{
						ProductOrderListInfo productOrderListInfo = GsonTools.changeGsonToBean(content, ProductOrderListInfo.class);
						
						// Only ret 0 counts as success. Any other ret, or JSON that fails to
						// parse, is handled like a network failure.
						if(productOrderListInfo.ret == 0)
						{
							updateUI(productOrderListInfo);
						}
						else
						{
							AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
							loadFailed();
						}
					}
					catch (JsonSyntaxException e)
					{
						AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
						loadFailed();
					}
				}
	
				@Override
				public void onFailure(Throwable error, String content)
				{
					activity.hideLoadingView2();
					AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
					loadFailed();
				}
			}
			);
		}
	}

	/**
	 * A failed next page takes page and lastPosition back, so scrolling to the end again asks for
	 * that page once more. A failed page 1 has nothing to take back.
	 */
	private void loadFailed()
	{
		if (page > 1)
		{
			page--;
			lastPosition = 0;
		}
	}

	/**获取到该页面数据之后更新数据**/
	private void updateUI(ProductOrderListInfo productOrderListInfo)
	{
		// An empty or missing page appends nothing, and page stays advanced with lastPosition on
		// the bottom row. Scrolling to that same end then asks for nothing more.
		if(productOrderListInfo.data != null && productOrderListInfo.data.size() > 0)
		{
			orderList.addAll(productOrderListInfo.data);
			lvAdapter.notifyDataSetChanged();
		}
	
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE)
		{
			// Example: with 10 orders the last row is position 9. Resting there while lastPosition
			// is 0 moves page to 2 and records 9. Once page 2 adds 10 more, the end is position 19
			// and page 3 follows.
			if(view.getLastVisiblePosition() == (view.getCount() - 1))	
			{
				if(lastPosition != view.getLastVisiblePosition())	
				{
					// page advances before the reply arrives; a failed reply takes it back
					// (loadFailed).
					page++;
					lastPosition = view.getLastVisiblePosition();
					initData();
				}
			}
		}
	}
	
	/**
	 * @see 更新当前页面
	 * */
	public void updateCurrentPage()
	{
		// Resets paging and empties the shared list before reloading, so the first reply starts a
		// fresh list and the loading view shows again.
		page = 1;
		pageSize = 10;
		lastPosition  = 0;
		orderList.clear();
		lvAdapter.notifyDataSetChanged();
		
		initData();
		// The update flag is cleared right after the reload request is sent, not when the reply
		// arrives.
		setUpdateFlag(false);
	}
	
	/**
	 * @see 测试数据
	 * */
	private void test()
	{
		//从本地Assert文件夹中导入json文件数据
    	String json;
    	// Feeds a bundled JSON asset through the same parse and updateUI path, without a network
    	// request.
    	json = ShopUtils.readAssetFile(context, "product_order_list_test.json");
    	//解析json
    	ProductOrderListInfo productOrderListInfo = GsonTools.changeGsonToBean(json, ProductOrderListInfo.class);
    	updateUI(productOrderListInfo);
	}
}
