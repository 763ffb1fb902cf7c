/*
 * Main tabbed screen after login, where a ViewPager of four fragments and a RadioGroup menu keep
 * each other in step by page index 0 to 3. On creation it registers with MainApp and BCDispatch,
 * runs UpdateManager's request and starts a throttled location report. Without a login it opens
 * LoginActivity and finishes; otherwise it starts ClientManage and subscribes to EventBus for
 * HomeFinishEvent. lastTimeStamp links the two upload paths: postCoordinate sets it after a
 * successful post, and checkPostCord compares against it to skip location requests within five
 * minutes of that post.
 */
package com.jalrarex.master.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.account.LoginActivity;
import com.jalrarex.master.account.PersonageFragment;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.Adapter_Tabs;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.LocationMgr;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.MessageProtocol;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.UpdateManager;
import com.jalrarex.master.eventbus.HomeFinishEvent;
import com.jalrarex.master.message.MessageFragment;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.order.BCDispatch;
import com.jalrarex.master.order.BCInterface;
import com.jalrarex.master.order.BCTask;
import com.jalrarex.master.order.OrderFragment;
import com.jalrarex.master.shop.activity.ShopFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends Activity implements RadioGroup.OnCheckedChangeListener, BCInterface {

    private static final String TAG = "HomeActivity";
    private RadioGroup rg_menu;
    private RadioButton rb_rob;      //抢单
    private RadioButton rb_shop;        //商城
    private RadioButton rb_message;     //消息
    private RadioButton rb_personage;   //个人中心
    private ViewPager mFragmentPager;
    private Adapter_Tabs mTabsAdapter;
    
    private boolean havePostCoord = false;
    /**
     * Epoch seconds of the last successful coordinate upload; it is 0 until then, so the first
     * checkPostCord call always passes its time test.
     */
    private long lastTimeStamp = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // MainApp gets this instance before the login check, so it is set even when this screen
        // finishes at once below.
        MainApp.getInstance().setHomeActivity(this);

        init();

        BCDispatch.getInstance().register(this);

        //检查系统更新
        UpdateManager.getInstance().request(this);

		//启动上报地址
		checkPostCord();

		// The BCDispatch registration and the location request above run even without a login;
		// postCoordinate checks the login status again and declines to upload.
		if (!AccountManager.getInstance().getLoginStatus()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
            // EventBus registration happens only on this branch, so a HomeFinishEvent reaches this
            // screen only when it was opened with a login.
            ClientManage.getInstance().init();
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BCDispatch.getInstance().unRegister(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so finish() runs there whichever thread
     * posted it; an event with isFinish false is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinishEvent(HomeFinishEvent event) {
        if (event != null && event.isFinish) {
            finish();
        }
    }

    @Override
    public Boolean processMsg(BCTask taskEvent, Object... params) {
        // Only BCTask.PostCoord is handled, and it uploads at once without the five-minute check
        // in checkPostCord; every task, handled or not, returns false.
        switch (taskEvent) {
            case PostCoord:
                postCoordinate();
                break;
        }
        return false;
    }

    private void init() {
        rg_menu = (RadioGroup) findViewById(R.id.rg_menu);
        mFragmentPager = (ViewPager) findViewById(R.id.vp_content);
        rg_menu.setOnCheckedChangeListener(this);
        rb_rob = (RadioButton) findViewById(R.id.rb_rob);
        rb_shop = (RadioButton) findViewById(R.id.rb_shop);
        rb_message = (RadioButton) findViewById(R.id.rb_message);
        rb_personage = (RadioButton) findViewById(R.id.rb_personage);

        findView();
    }

    private void findView() {

        // A limit of 4 with four tabs keeps every fragment alive while switching, so no page is
        // rebuilt when its tab is left.
        mFragmentPager.setOffscreenPageLimit(4);
        mTabsAdapter = new Adapter_Tabs(this, mFragmentPager, new Adapter_Tabs.PageListener() {

            @Override
            public void onPageSelect(int position) {
                onPageSelectedItem(position);
            }
        });

        // Tab order sets the page indices used by both onCheckedChanged and onPageSelectedItem (0
        // orders, 1 shop, 2 messages, 3 personal centre), so reordering these calls means updating
        // both switches.
        mTabsAdapter.addTab(OrderFragment.class,null);
        mTabsAdapter.addTab(ShopFragment.class, null);
        mTabsAdapter.addTab(MessageFragment.class, null);
        mTabsAdapter.addTab(PersonageFragment.class, null);

        mFragmentPager.setCurrentItem(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int viewId) {

        // An unknown id leaves position at 0, so the pager falls back to the first tab without
        // recoloring any label.
        int position = 0;
        switch (viewId) {
            case R.id.rb_rob:
                setTextColor(rb_rob);
                position = 0;
                break;
            case R.id.rb_shop:
                setTextColor(rb_shop);
                position = 1;
                break;
            case R.id.rb_message:
                setTextColor(rb_message);
                position = 2;
                break;
            case R.id.rb_personage:
                setTextColor(rb_personage);
                position = 3;
                break;
            default:
                break;
        }
        // 更改ViewPager的内容
        mFragmentPager.setCurrentItem(position,false);

    }

    /**
     * Called by the adapter's PageListener when a page is selected; checking a radio button that
     * is not already checked fires onCheckedChanged, which recolors the labels and sets the same
     * page.
     */
    public void onPageSelectedItem(int PageIndex) {

        switch (PageIndex) {
            case 0:
                rg_menu.check(R.id.rb_rob);
                // Returning to the first tab retries the location report, still subject to the
                // five-minute check.
                checkPostCord();
                break;
            case 1:
                rg_menu.check(R.id.rb_shop);
                break;
            case 2:
                rg_menu.check(R.id.rb_message);
                break;
            case 3:
                rg_menu.check(R.id.rb_personage);
                break;
            default:
                break;
        }

        mFragmentPager.setCurrentItem(PageIndex,false);
    }

    /**
     * All four labels are reset to gray before the chosen one turns orange, so exactly one label
     * is highlighted.
     */
    private void setTextColor(RadioButton rb_checked) {
        rb_rob.setTextColor(getResources().getColor(R.color.color_font_gray));
        rb_shop.setTextColor(getResources().getColor(R.color.color_font_gray));
        rb_message.setTextColor(getResources().getColor(R.color.color_font_gray));
        rb_personage.setTextColor(getResources().getColor(R.color.color_font_gray));
        rb_checked.setTextColor(getResources().getColor(R.color.color_orange));
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so this activity is not finished; the launcher intent moves
        // the app to the background instead.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume, while MainApp's isSetJPushAlias is false and a user is logged in,
        // setJPushAlias is called with that user's mstid.
        if (MainApp.getInstance().isSetJPushAlias == false && AccountManager.getInstance().getLoginStatus()) {
            MainApp.getInstance().setJPushAlias(AccountManager.getInstance().getUser().data.mstid);
        }

    }

	// 每5分钟最多上报一次定位
	public void checkPostCord() {
		// Times are in seconds: with lastTimeStamp 1000, a call at 1250 gives 250 and does
		// nothing, while one at 1301 gives 301, above 300, and requests a location.
		if ((System.currentTimeMillis() / 1000) - lastTimeStamp > 5 * 60) {
			LocationMgr.getInstance().getLoc(new LocationMgr.OnLocListener() {
				@Override
				public void onLoc(double longi, double lati) {
					// The callback's coordinates are not passed on; postCoordinate reads
					// MessageProtocol.longitude and latitude instead.
					postCoordinate();
				}

				// A failed location leaves lastTimeStamp unchanged, so the next checkPostCord call
				// asks again.
				@Override
				public void onFail() {
				}
			});
		}
	}
	
	private void postCoordinate(){
		// Any coordinate at or below zero, including an unset 0, stops the upload before a request
		// is built.
		if (MessageProtocol.longitude <= 0 || MessageProtocol.latitude <= 0) {
			return;
		}

		// An upload also needs both a login and a true order status from AccountManager.
		if(!AccountManager.getInstance().getLoginStatus() || !AccountManager.getInstance().getOrderStatus()){
			return;
		}

		RequestParams requestParams = new RequestParams();
		// Coordinates are sent as Java double text; for example, 116.4 becomes "116.4".
		requestParams.put("longitude", MessageProtocol.longitude + "");
		requestParams.put("latitude", MessageProtocol.latitude + "");
		RequestClient.request(Constant.REQUEST_POST, C.php.upload_cord, requestParams,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String content) {
				LogUtil.e("OrderFragment", "[postCoordinate] content: " + content);
				// The throttle restarts only on success; a failed post keeps the old timestamp, so
				// the next checkPostCord call can try again.
				lastTimeStamp = (System.currentTimeMillis() / 1000);
				havePostCoord = true;
			}

			@Override
			public void onFailure(Throwable error, String content) {
			}
		});
	}

    /**
     * Swaps the message tab's top drawable between the new-message selector and the normal one;
     * the zeros leave left, right and bottom without a drawable.
     */
    public void setMessageNewIcon(boolean isNew) {
        if (isNew) {
            rb_message.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.message_selector_new, 0, 0);
        } else {
            rb_message.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.message_selector, 0, 0);
        }
    }
}
