/*
 * Message tab that shows a summary of the first master message and links to the message list and
 * the nearby outlets screen. initData rebuilds the summary from the message list held by MainApp.
 * It runs whenever the tab becomes visible or a MESSAGE_NEW broadcast arrives. The receiver is
 * registered in onCreateView and removed in onDestroyView. Clicks check AccountManager: a
 * logged-out user goes to the login screen. For the nearby screen, a user who is not authenticated
 * goes to the authentication screen first.
 */
package com.jalrarex.master.message;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.common.Constant;
import com.jalrarex.common.DateUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.account.LoginActivity;
import com.jalrarex.master.account.authent.Act_Authent;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.TitleRelativeLayout;

import java.util.Date;
import java.util.List;

public class MessageFragment extends Fragment implements View.OnClickListener {

	private Context context;

	private TitleRelativeLayout titleRelativeLayout;

	private RelativeLayout  mRelative_near;  //周边的工业帮手

	private int mStatus ;


	private TextView tv_body,tv_time;
	private View v_circle;

	private List<MasterMessageInfo> messageList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields across configuration changes, but its view is still
		// recreated, so the receiver is paired with the view callbacks and not with onCreate.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, container, false);
		// context has to be set before registerBoradcastReceiver, which registers on it;
		// onDestroyView later unregisters on the same object.
		context = getActivity();
		registerBoradcastReceiver();
		initView(view);
		return view;
	}

	private void initView(View view) {
		mRelative_near = (RelativeLayout) view.findViewById(R.id.realative_near);
		mRelative_near.setOnClickListener(this);
		view.findViewById(R.id.rl_master).setOnClickListener(this);

		titleRelativeLayout = (TitleRelativeLayout) view.findViewById(R.id.rtl_message_title);
		// Hidden rather than removed, because this tab has no back action but the title keeps its
		// layout.
		titleRelativeLayout.getTitleLeft().setVisibility(View.INVISIBLE);

		tv_body = (TextView) view.findViewById(R.id.tv_assist_body);
		tv_time = (TextView) view.findViewById(R.id.tv_message_time);
		v_circle = view.findViewById(R.id.v_circle);
	}



	private void initData(){

		messageList = MainApp.getInstance().getMessageList();

		// Only element 0 is shown. If the list is null or empty, the tab shows the welcome text
		// and no badge.
		if(messageList != null && messageList.size()>=1){
			MasterMessageInfo masterMessageInfo = messageList.get(0);

			tv_body.setText(masterMessageInfo.body);

			String time;
			// time holds seconds since the epoch, and Date takes milliseconds, so 90 becomes
			// 90000.
			Date date = new Date(masterMessageInfo.time*1000);
			// A message from today shows only hours and minutes; an older one shows a two-digit
			// year, the month and the day.
			if (DateUtil.isToday(date)) {
				time = DateUtil.getDateToStringWithFormat(masterMessageInfo.time, "HH:mm");
			} else {
				time = DateUtil.getDateToStringWithFormat(masterMessageInfo.time, "yy/MM/dd");
			}

			tv_time.setText(time);

			// The new-message flag drives both the dot on this row and the home screen's tab icon.
			// Opening the message list clears it.
			if(MainApp.getInstance().isNewMessage()){
				MainApp.getInstance().getHomeActivity().setMessageNewIcon(true);
				v_circle.setVisibility(View.VISIBLE);
			}else {
				v_circle.setVisibility(View.INVISIBLE);
			}
		}else {
			v_circle.setVisibility(View.INVISIBLE);
			tv_body.setText("欢迎加入工业帮手");
		}


	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The summary is refreshed each time the tab becomes visible; nothing happens when it is
		// hidden.
		if(isVisibleToUser){
			initData();
		}
	}

	// 未认证时跳转认证页面
	private void showAuthentDialog() {
		Intent intent = new Intent(getActivity(), Act_Authent.class);
		startActivity(intent);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 周边工业帮手
			case R.id.realative_near:
				// Login is checked before authentication, so a logged-in user who is not
				// authenticated reaches Act_Authent instead of the list.
				if (AccountManager.getInstance().getLoginStatus()) {// 已登录
					if(!AccountManager.getInstance().onIsAuth()){
						showAuthentDialog();
					}else{
						Intent intent = new Intent(context, Act_LookNear.class);
						startActivity(intent);
					}
				} else { // 未登录
					Intent intent = new Intent(context, LoginActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.rl_master:
				if (!AccountManager.getInstance().getLoginStatus()) {// 未登录
					Intent intent = new Intent(context, LoginActivity.class);
					startActivity(intent);
				}else {
					// The flag and the home icon are cleared before the list opens, so the badge
					// is already gone when the user comes back.
					MainApp.getInstance().setNewMessage(false);
					MainApp.getInstance().getHomeActivity().setMessageNewIcon(false);
					Intent intent = new Intent(context, MasterMessageActivity.class);
					startActivity(intent);
				}

				break;
			default:
				break;
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			// Acts only on MESSAGE_NEW, the one action the filter below admits.
			if(intent.getAction().equals(Constant.MESSAGE_NEW)) {
				initData();
			}
		}
	};

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Constant.MESSAGE_NEW);
		context.registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Registered again by the next onCreateView.
		context.unregisterReceiver(mBroadcastReceiver);
	}


}
