/*
 * Binds a list of repair orders to list-view rows, inflating one row layout per order and reusing
 * recycled rows through a view holder kept in the row's tag. getView builds each row from the
 * order: a count per device type, brand-model pairs, a type icon and status prompt from
 * OrderManager, up to four option chips from the first repair item, a short address from JSON, and
 * an optional appointment time. Labels for numeric codes come from AccountManager lookups.
 */
package com.jalrarex.master.order.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.common.DateUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.order.OrderList_Info;
import com.jalrarex.master.order.OrderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListAdapter extends BaseAdapter {

	/**
	 * The list is kept by reference, not copied, so changes the caller makes to it appear on the
	 * next bind.
	 */
	private Activity activity;
	private List<OrderList_Info.RptRelData> listData;

	/**
	 * Caches a row's views so a recycled row skips the findViewById lookups; tv_que holds the four
	 * chip views in display order.
	 */
	private class ViewHolder {
		TextView[] tv_que;
		TextView eName, eqName, addr, dateTime, dataTime_pro, status;
		String id;
		ImageView img;
	}

	public OrderListAdapter(Activity context, List<OrderList_Info.RptRelData> listData) {
		this.activity = context;
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		OrderList_Info.RptRelData info = listData.get(position);
		// A null convertView means there is no row to recycle, so a row is inflated and its views
		// are cached in a new holder set as its tag. Otherwise the holder from the earlier
		// inflation is reused.
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.item_order_of_mine2, null);
			holder = new ViewHolder();
			holder.tv_que = new TextView[4];
			holder.tv_que[0] = (TextView) convertView.findViewById(R.id.eq_problem_1);
			holder.tv_que[1] = (TextView) convertView.findViewById(R.id.eq_problem_2);
			holder.tv_que[2] = (TextView) convertView.findViewById(R.id.eq_problem_3);
			holder.tv_que[3] = (TextView) convertView.findViewById(R.id.eq_problem_4);
			holder.eName = (TextView) convertView.findViewById(R.id.eName);
			holder.eqName = (TextView) convertView.findViewById(R.id.eq_name);
			holder.addr = (TextView) convertView.findViewById(R.id.eAddr);
			holder.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.img = (ImageView) convertView.findViewById(R.id.typeImg);
			holder.dataTime_pro = (TextView) convertView.findViewById(R.id.dateTime_pro);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// An order without a repair list binds as one with no devices, so a recycled row shows
		// none of the previous order's data.
		if (info.repair_list == null) {
			info.repair_list = new ArrayList<OrderList_Info.RptRelDev>();
		}
		if (info.repair_list != null) {
			holder.id = info.rptid;
			// 将设备类型进行汇总
			Map<String, Integer> typeDic = new HashMap<String, Integer>();
			// Counts devices per dev_type code: for types "1", "1", "2" the map ends as {1=2,
			// 2=1}.
			for (int i = 0; i < info.repair_list.size(); i++) {
				String key = info.repair_list.get(i).dev_type;
				if (typeDic.containsKey(key)) {
					int value = typeDic.get(key);
					typeDic.put(key, value + 1);
				} else {
					typeDic.put(key, 1);
				}
			}
			// Joins the counts as "<type name> X <count>" separated by spaces, e.g. "NameA X 2
			// NameB X 1". The order follows HashMap iteration, not list order, and a non-numeric
			// dev_type throws out of getView at the parse.
			String summary = "";
			Iterator<Map.Entry<String, Integer>> iter = typeDic.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Integer> entry = iter.next();
				String key = entry.getKey();
				int value = entry.getValue();
				String typeName = AccountManager.getInstance().getTDevtypeOptionDescript(Integer.parseInt(key));
				if (!summary.equals("")) {
					summary += " ";
				}
				summary += (typeName + " X " + value);
			}
			holder.eName.setText(summary);

			// Lists every device as brand-model joined by "、", with "其他" when the brand lookup is
			// empty, so two items give e.g. "BrandA-m1、其他-m2".
			String eqName = "";
			for (OrderList_Info.RptRelDev item : info.repair_list) {
				if (!TextUtils.isEmpty(eqName)) {
					eqName += "、";
				}
				String brandName = AccountManager.getInstance().getBrandForConfig(Integer.parseInt(item.brand),
						Integer.parseInt(item.dev_type));
				if (TextUtils.isEmpty(brandName)) {
					brandName = "其他";
				}
				eqName += brandName;
				eqName += "-";
				eqName += item.model;
			}
			holder.eqName.setText(eqName);

			// 根据订单类型显示相应标签
			int orderType = Integer.parseInt(info.type);
			// Type 5 uses the install prompt, and every other type the general status prompt. Types
			// below 3, type 3 and any other value (4, or above 5) each have their own icon.
			if (orderType < 3) {
				holder.img.setImageResource(R.drawable.img_fwdd_baoyang);
				holder.status.setText(OrderManager.getStatusPromptStr(info));

			} else if (orderType < 4) {
				holder.img.setImageResource(R.drawable.img_fwdd_weixiu);
				holder.status.setText(OrderManager.getStatusPromptStr(info));

			} else if (orderType == 5) {
				holder.status.setText(OrderManager.getInstallStatusPromptStr(info));
				holder.img.setImageResource(R.drawable.img_fwdd_anzhuang);
			} else {
				holder.img.setImageResource(R.drawable.icon_fanxiu);
				holder.status.setText(OrderManager.getStatusPromptStr(info));
			}
			// 加工问题选项
			// Chips come from the first repair item only: its comma-separated brief_desc codes,
			// then option2. There are four chip views, so a fifth chip or a non-numeric code
			// throws and the catch below hides the chips not filled yet.
			int idx = 0;
			// For brief_desc "3,,7" and option2 "2", codes 3 and 7 fill chips 0 and 1, and the
			// empty piece is skipped. Option2 then fills chip 2 with the main-option background,
			// and chip 3 is hidden. An option2 of 0 or less adds no chip.
			try {
				String[] strs = info.repair_list.get(0).brief_desc.split(",");
				for (int i = 0; i < strs.length; i++) {
					if (TextUtils.isEmpty(strs[i])) {
						continue;
					}
					// 问题选项不显示code，转为Description
					if (orderType == 5) {
						// Install orders (type 5) look codes up as install options with the
						// install background; other types use fault options.
						holder.tv_que[idx].setText(AccountManager.getInstance().getConfForInstallOption(
								Integer.parseInt(strs[i]), Integer.parseInt(info.repair_list.get(0).dev_type)));
						holder.tv_que[idx].setBackgroundResource(R.drawable.selector_item_install_des);
					} else {
						holder.tv_que[idx].setText(AccountManager.getInstance().getConfForFaultOption(
								Integer.parseInt(strs[i]), Integer.parseInt(info.repair_list.get(0).dev_type)));
						holder.tv_que[idx].setBackgroundResource(R.drawable.selector_item_que_des_focu);
					}
					holder.tv_que[idx].setVisibility(View.VISIBLE);
					idx++;
				}

				if (Integer.parseInt(info.repair_list.get(0).option2) > 0) {
					holder.tv_que[idx].setText(AccountManager.getInstance().getConfForMainOption(
							Integer.parseInt(info.repair_list.get(0).option2),
							Integer.parseInt(info.repair_list.get(0).dev_type)));
					holder.tv_que[idx].setBackgroundResource(R.drawable.selector_item_que_main_focu);
					holder.tv_que[idx].setVisibility(View.VISIBLE);
					idx++;
				}
				
				// Hides unused chips so a recycled row keeps none from the previous order;
				// INVISIBLE rather than GONE keeps the row's layout size.
				for (int i = idx; i < 4; i++) {
					holder.tv_que[i].setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				// Chips already made visible in this pass stay.
				for (int i = idx; i < 4; i++) {
					holder.tv_que[i].setVisibility(View.INVISIBLE);
				}
			}
			try {
				// The address is a JSON object string, and the row shows the part of its "C" value
				// before the first "=", so "X=Y" shows "X". A parse failure or missing key prints
				// the trace and leaves the address text as it was.
				JSONObject jsonObject = new JSONObject(info.address);
				String addr = jsonObject.getString("C").split("=")[0];
				holder.addr.setText(addr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 预约时间未设置则不显示
			if (info.appointment.equals("0")) {
				holder.dateTime.setVisibility(View.INVISIBLE);
				holder.dataTime_pro.setVisibility(View.INVISIBLE);
			} else {
				holder.dataTime_pro.setVisibility(View.VISIBLE);
				holder.dateTime.setVisibility(View.VISIBLE);
				// A set appointment is parsed as a long and shown as "yyyy-MM-dd HH:mm", with both
				// date views made visible together.
				holder.dateTime.setText(DateUtil.getDateToStringWithFormat(Long.parseLong(info.appointment),
						"yyyy-MM-dd HH:mm"));
			}
		}

		return convertView;
	}

}
