/*
 * Shows a title bar whose left button closes the screen, above a list of the messages MainApp
 * holds when the screen is created. The inner MessageAdapter reads the activity's messageList
 * directly, so both share that one list. Each row formats the message's seconds timestamp as
 * either a time or a date.
 */
package com.jalrarex.master.message;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.common.DateUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.base.TitleRelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 小帮手消息列表: 显示应用缓存的全部消息
 */
public class MasterMessageActivity extends Activity implements View.OnClickListener {

	/**
	 * Filled once in onCreate and never added to afterwards, so the screen does not update while
	 * open.
	 */
	private List<MasterMessageInfo> messageList = new ArrayList<MasterMessageInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, otherwise the platform throws AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_assist_message);

		TitleRelativeLayout layout = (TitleRelativeLayout) findViewById(R.id.rtl_message_title);
		layout.setTitleText("小帮手");
		// finish runs only when the clicked view's id is title_iv_left.
		layout.getTitleLeft().setOnClickListener(this);

		// A copy, so messages arriving while the list is open do not change it under the adapter.
		messageList.addAll(MainApp.getInstance().getMessageList());
		ListView lv_message_list = (ListView) findViewById(R.id.lv_message_list);
		lv_message_list.setAdapter(new MessageAdapter(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_iv_left:
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * A non-static inner class, so it reads the enclosing activity's messageList.
	 */
	private class MessageAdapter extends BaseAdapter {
		private Context context;

		MessageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.message_list_item, null);
				holder = new ViewHolder();
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title_text);
				holder.tv_body = (TextView) convertView.findViewById(R.id.tv_message_body);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MasterMessageInfo info = messageList.get(position);
			// time is in seconds. Today's messages show hour:minute, older ones the date, as on
			// the message tab.
			if (DateUtil.isToday(new Date(info.time * 1000))) {
				// HH:mm is 24-hour time, for example 21:40. yy/MM/dd uses a two-digit year.
				holder.tv_time.setText(DateUtil.getDateToStringWithFormat(info.time, "HH:mm"));
			} else {
				holder.tv_time.setText(DateUtil.getDateToStringWithFormat(info.time, "yy/MM/dd"));
			}
			holder.tv_title.setText(info.title);
			holder.tv_body.setText(info.body);
			return convertView;
		}
	}

	/**
	 * Caches the three text views of an inflated row, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView tv_time;
		TextView tv_title;
		TextView tv_body;
	}
}
