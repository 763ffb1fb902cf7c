/*
 * Turns each RptData into a row of the order list. A row shows device-type counts, brand-model
 * names, the address, the appointment time, the distance, an icon chosen by order type with the
 * upkeep amount for type 5, and up to four tags. The tags come from the first device's fault or
 * install options plus its main reason. RptData holds these values as text, so getView parses them
 * and looks up their names through AccountManager.
 */
package com.jalrarex.master.order.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.common.DateUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.order.DevRepairInfo;
import com.jalrarex.master.order.RptData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderFragmentAdapter extends BaseAdapter
{
	private Context context = null;
	private List<RptData> mlistInfo = null;

	public OrderFragmentAdapter(Context ctx, List<RptData> listInfo)
	{
		// Keeps the caller's list as it is; getCount and getItem assume it is not null.
		mlistInfo = listInfo;
		context = ctx;
	}

	@Override
	public int getCount()
	{
		return mlistInfo.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mlistInfo.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RptData info = mlistInfo.get(position);
		ViewHolder holder;
		if(null == convertView)
		{
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_order_for_rob, null);

			holder = new ViewHolder();

			holder.eName = (TextView)convertView.findViewById(R.id.eName);
			holder.eqName = (TextView)convertView.findViewById(R.id.eq_name);
			holder.tv_que = new TextView[4];
			holder.tv_que[0] = (TextView)convertView.findViewById(R.id.eq_problem_1);
			holder.tv_que[1] = (TextView)convertView.findViewById(R.id.eq_problem_2);
			holder.tv_que[2] = (TextView)convertView.findViewById(R.id.eq_problem_3);
			holder.tv_que[3] = (TextView)convertView.findViewById(R.id.eq_problem_4);
			holder.addr = (TextView)convertView.findViewById(R.id.eAddr);
			holder.dateTime = (TextView)convertView.findViewById(R.id.dateTime);
			holder.distance = (TextView)convertView.findViewById(R.id.distance);
			holder.img = (ImageView) convertView.findViewById(R.id.typeImg);
			holder.upkeep = (TextView) convertView.findViewById(R.id.textview_upkeep);
			holder.relative_time = (RelativeLayout)convertView.findViewById(R.id.relative_time);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

        // A row whose data is null or has no repair_list is left showing whatever the recycled
        // view showed before.
        if(info!=null&&info.repair_list!=null) {
            holder.id = info.rptid;


            // Counts devices per dev_type. For example types "1","1","2" give 1→2 and 2→1, which
            // becomes "name1 X 2 name2 X 1" with single spaces between groups. HashMap iteration
            // means the group order is not fixed.
            Map<String,Integer> typeDic = new HashMap<String,Integer>();
            for(int i = 0 ; i < info.repair_list.size() ; i++)
            {
                String key = info.repair_list.get(i).dev_type;
                if(typeDic.containsKey(key) == true) {
                    int value = typeDic.get(key);
                    typeDic.put(key, value + 1);
                }
                else{
                    typeDic.put(key, 1);
                }
            }
            String summary = "";
            Iterator<Map.Entry<String, Integer>> iter = typeDic.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Integer> entry = iter.next();
                String key = entry.getKey();
                int value = entry.getValue();
            // dev_type must be integer text, because this parse is outside any try.
            String typeName= AccountManager.getInstance().getTDevtypeOptionDescript(Integer.parseInt(key));
                if(summary.equals(""))
                    summary += typeName +" X " +value;
                else
                    summary += " " + typeName +" X " +value;
            }
            holder.eName.setText(summary);
            // If anything fails inside this try, eqName and addr keep their previous text for this
            // row.
            try
            {
                String name = "";
                for (DevRepairInfo dev : info.repair_list) {
                    if (!TextUtils.isEmpty(name))
                        name += "、";
                    // brand and dev_type must be integer text. An empty config lookup uses the
                    // fallback text, and entries are joined with "、", e.g. two devices give
                    // "B1-M1、B2-M2".
                    String brand = AccountManager.getInstance().getBrandForConfig(Integer.parseInt(dev.brand), Integer.parseInt(dev.dev_type));
                    if (TextUtils.isEmpty(brand))
                        brand = "其他";
                    name += brand;
                    name += "-";
                    name += dev.model;
                }
                holder.eqName.setText(name);// 名称

                // address must be a JSON object with a string "C". Only the text before the first
                // "=" is shown, e.g. "X=Y" shows "X".
                JSONObject jo = new JSONObject(info.address);// 地址
                String address = jo.getString("C").split("=")[0];
                holder.addr.setText(address);
            }catch(
                    Exception e
                    )

            {
                e.printStackTrace();
            }

            // appointment must be integer text; 0 hides the time row, and any other value is
            // formatted by DateUtil.
            if (Long.parseLong(info.appointment) == 0) {
                // 无预约
                holder.relative_time.setVisibility(View.GONE);
            } else {
                holder.relative_time.setVisibility(View.VISIBLE);
                holder.dateTime.setText(DateUtil.getDateToString(Long.parseLong(info.appointment)));
            }
            // Values below 0.1, and NaN, which fails the >= test, are shown as 0.1. For example
            // 0.03 shows "0.1km" and 2.36 shows "2.4km". String.format uses the default locale, so
            // the decimal mark can differ between devices.
            double dis = Double.parseDouble(info.distance);
            if (!(dis >= 0.1)) {
                dis = 0.1;
            }
            holder.distance.setText(String.format("%.1f", dis) + "km");


            // Type 5 shows the upkeep amount and its own icon. Below 3 uses one icon, 3 another,
            // and 4 or 6 and above a third.
            int orderType = Integer.parseInt(info.type);

            if(orderType==5) {
                holder.upkeep.setVisibility(View.VISIBLE);
                // upkeep is in cents, e.g. "1250" is shown as (￥12.50).
                float upkeep = Float.parseFloat(info.upkeep) / 100;
                holder.upkeep.setText(String.format("(￥%.2f)", upkeep));
                holder.img.setImageResource(R.drawable.img_fwdd_anzhuang);
            }
            else {
                holder.upkeep.setVisibility(View.GONE);
                if(orderType<3)
                    holder.img.setImageResource(R.drawable.img_fwdd_baoyang);
                else if(orderType<4)
                    holder.img.setImageResource(R.drawable.img_fwdd_weixiu);
                else
                    holder.img.setImageResource(R.drawable.icon_fanxiu);
            }

                    // k counts the tag slots filled. It is declared outside the try so the catch
                    // can hide the slots left unfilled.
                    int k=0;
                    try {

                        // Tags come from the first device only. Empty pieces of the comma list are
                        // skipped, each id fills the next of four slots, and more than four
                        // throws, which the catch turns into the unfilled slots hidden.
                        String[] quess = info.repair_list.get(0).brief_desc.split(",");
                        for(int j= 0 ; j < quess.length ; j++)
                        {
                            if(TextUtils.isEmpty(quess[j]))
                            {
                                continue;
                            }
                            if(orderType==5) {
                                holder.tv_que[k].setText(AccountManager.getInstance().getConfForInstallOption(Integer.parseInt(quess[j]),Integer.parseInt(info.repair_list.get(0).dev_type)));
                                holder.tv_que[k].setBackgroundResource(R.drawable.selector_item_install_des);
                            }
                            else {
                                holder.tv_que[k].setText(AccountManager.getInstance().getConfForFaultOption(Integer.parseInt(quess[j]),Integer.parseInt(info.repair_list.get(0).dev_type)));
                                holder.tv_que[k].setBackgroundResource(R.drawable.selector_item_que_des_focu);
                            }
                            holder.tv_que[k].setVisibility(View.VISIBLE);
                            k++;
                        }
                        //添加主要原因 option2
                        if(Integer.parseInt(info.repair_list.get(0).option2)>0) {
                            holder.tv_que[k].setText(AccountManager.getInstance().getConfForMainOption(Integer.parseInt(info.repair_list.get(0).option2), Integer.parseInt(info.repair_list.get(0).dev_type)));
                            holder.tv_que[k].setBackgroundResource(R.drawable.selector_item_que_main_focu);
                            holder.tv_que[k].setVisibility(View.VISIBLE);
                            k++;
                        }
                        // Unused slots are set INVISIBLE rather than GONE, so they keep their
                        // layout space.
                        for(;k<4;k++)
                             holder.tv_que[k].setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        for(;k<4;k++) {
                                    holder.tv_que[k].setVisibility(View.INVISIBLE);
                        }
                    }
                }


		return convertView;
	}

	/**
	 * Created once per inflated row and stored as the view's tag, so recycled rows skip the
	 * findViewById calls.
	 */
	private class ViewHolder{
		TextView eName;
		TextView eqName;
		TextView[] tv_que;
		TextView addr;
		TextView dateTime;
		TextView distance;
		ImageView img;
		RelativeLayout relative_time;
        TextView upkeep;
		String id;
	}
}
