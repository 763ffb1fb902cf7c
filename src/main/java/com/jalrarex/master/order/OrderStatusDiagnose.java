/*
 * Lists each device in the current order's repair_list, read from the static
 * Act_Order_Detail.mRptInfo, as an expandable list. Each group row shows brand, model, serial
 * number and up to four fault tags. Its single child row shows the user's description, the
 * diagnosis text and up to four photos. The show extra picks the mode: false makes the diagnosis
 * editable and seeds it from the diagnose extra, while true makes it read-only and builds it from
 * each entry's master_desc. m_diagnose is indexed by group position, so it must hold at least one
 * entry per repair_list item.
 */
package com.jalrarex.master.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.model.Attachment;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

//故障诊断
public class OrderStatusDiagnose extends BaseOrderActivity implements View.OnClickListener {
    public static final String TAG = "OrderDetailActivity";
    /**
     * Diagnosis text per device, indexed in step with repair_list. The TextWatchers in
     * getChildView write into it, and the back button returns it.
     */
    ArrayList<String> m_diagnose;

    private TitleRelativeLayout titleRelative;
    private ExpandableListView exList;
    private MyExpandableListAdapter adapter;
    private LinearLayout order_info;

    private PopupWindow popupwindow;

    /**
     * Holder of the group row bound most recently; getGroupView reassigns it on every call.
     */
    private ViewHolder holder;

    /**
     * True for read-only display, false for editing; set from the show extra in initViews.
     */
    boolean isShow = false;

    private int[] statusRes = {
            R.drawable.img_04, R.drawable.img_03, R.drawable.img_05
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_order_diagnose);

        initViews();
    }

    /**
     * mRptInfo is checked before anything reads it, because both m_diagnose and the adapter index
     * into its repair_list. When it is null, the activity shows a notice and closes at once.
     */
    private void initViews() {
        Bundle extras = getIntent().getExtras();
        m_id = extras.getString("id");
        isShow = extras.getBoolean("show");
        if (Act_Order_Detail.mRptInfo == null) {
            AppUtil.makeText(this, "数据异常，请刷新！");
            finish();
            return;
        }

        if (!isShow)
            m_diagnose = extras.getStringArrayList("diagnose");
        else {
            m_diagnose = new ArrayList<String>();
            for (int i = 0; i < Act_Order_Detail.mRptInfo.repair_list.size(); i++) {
                m_diagnose.add(Act_Order_Detail.mRptInfo.repair_list.get(i).master_desc);
            }
        }

        titleRelative = (TitleRelativeLayout) findViewById(R.id.title_layout);
        if (isShow)
            titleRelative.setTitleText(getResources().getString(R.string.order_devices));
        else
            titleRelative.setTitleText(getResources().getString(R.string.order_diagnose));
        // In edit mode, the back button hands the edited list back under the diagnose key with
        // RESULT_CANCELED; in show mode it just closes.
        titleRelative.getTitleLeft().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isShow) {
                    Intent intent = new Intent(OrderStatusDiagnose.this, OrderStatusSubmitPart.class);
                    intent.putStringArrayListExtra("diagnose", m_diagnose);
                    OrderStatusDiagnose.this.setResult(RESULT_CANCELED, intent);
                }

                OrderStatusDiagnose.this.finish();
            }
        });

        titleRelative.getTitleRight().setVisibility(View.GONE);
        exList = (ExpandableListView) findViewById(R.id.ex_list);

        adapter = new MyExpandableListAdapter();
        exList.setAdapter(adapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                return;
        }
    }

    class ViewHolder {
        ImageView imageView_statu;
        TextView eqName;
        TextView tv_number;
        TextView[] tv_que;
    }

    private class MyExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Group and child ids are simply their positions, since repair_list is read by position.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Each device has exactly one child row, which holds its details.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        /**
         * Inflates a fresh view on every call and ignores convertView. As a result, each EditText
         * gets exactly one TextWatcher, and no watcher left on a reused view can write into
         * another group's slot.
         */
        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View view = View.inflate(OrderStatusDiagnose.this, R.layout.item_order_diagnose_devices2, null);
            TextView eqDes = (TextView) view.findViewById(R.id.eqDes);
            eqDes.setText(Act_Order_Detail.mRptInfo.repair_list.get(groupPosition).user_desc);
            final EditText desc = (EditText) view.findViewById(R.id.desc);
            RelativeLayout relative_des = (RelativeLayout) view.findViewById(R.id.relative_des);
            RelativeLayout justshow = (RelativeLayout) view.findViewById(R.id.justshow);
            if (!isShow) {
                justshow.setVisibility(View.GONE);
                relative_des.setVisibility(View.VISIBLE);
                desc.setText(m_diagnose.get(groupPosition));
                // Position captured for the watcher: every edit replaces m_diagnose[gp] with the
                // full current text, so the list holds the latest value whenever the back button
                // returns it.
                final int gp = groupPosition;
                desc.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        m_diagnose.set(gp, s.toString());
                    }
                });
            } else {
                justshow.setVisibility(View.VISIBLE);
                relative_des.setVisibility(View.GONE);
                TextView dianose = (TextView) view.findViewById(R.id.dianose);
                dianose.setText(m_diagnose.get(groupPosition));
            }
            // The attachment field is JSON parsed by Gson. Up to four pictures fill img1 to img4
            // in order, and a null entry or empty url leaves its slot as the layout defines it. A
            // null result or a missing pic list shows no photos.
            Attachment atta = new Gson().fromJson(Act_Order_Detail.mRptInfo.repair_list.get(groupPosition).attachment, Attachment.class);
            if (atta != null && atta.pic != null) {
                int[] ids = {R.id.img1, R.id.img2, R.id.img3, R.id.img4};

                for (int i = 0; i < 4 && i < atta.pic.size(); i++) {
                    if (atta.pic.get(i) == null || atta.pic.get(i).url.equals("")) {
                        continue;
                    }
                    ImageView img = (ImageView) view.findViewById(ids[i]);
                    ImageLoader.getInstance().displayImage(atta.pic.get(i).url, img);
                }

            }
            return view;
        }

        @Override
        public Object getGroup(int groupPosition) {

            return Act_Order_Detail.mRptInfo.repair_list.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return Act_Order_Detail.mRptInfo.repair_list.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Holder reuse: only a newly inflated row looks up its views, and a recycled row takes
            // them from its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(OrderStatusDiagnose.this, R.layout.item_order_diagnose_devices1, null);
                holder.imageView_statu = (ImageView) convertView.findViewById(R.id.status_ioc);
                holder.eqName = (TextView) convertView.findViewById(R.id.eq_name);
                holder.tv_number = (TextView) convertView.findViewById(R.id.eq_serial);
                holder.tv_que = new TextView[4];
                holder.tv_que[0] = (TextView) convertView.findViewById(R.id.textview_que1);
                holder.tv_que[1] = (TextView) convertView.findViewById(R.id.textview_que2);
                holder.tv_que[2] = (TextView) convertView.findViewById(R.id.textview_que3);
                holder.tv_que[3] = (TextView) convertView.findViewById(R.id.textview_que4);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The icon follows the expand state and is set on every bind, because rows are
            // recycled.
            if (isExpanded) {
                holder.imageView_statu.setImageResource(R.drawable.tab_bxjd_02);
            } else {
                holder.imageView_statu.setImageResource(R.drawable.tab_bxjd_01);
            }

            DevRepairInfo dev = Act_Order_Detail.mRptInfo.repair_list.get(groupPosition);
            // The brand name comes from configuration, looked up by numeric brand and device type.
            // If either fails to parse, the exception is swallowed and eqName keeps whatever text
            // the row already had.
            try {
                String brand = AccountManager.getInstance().getBrandForConfig(Integer.parseInt(dev.brand), Integer.parseInt(dev.dev_type));
                holder.eqName.setText(brand + " " + dev.model);
            } catch (Exception e) {
            }
            holder.tv_number.setText(dev.serial_no);

            // brief_desc is a comma-separated list of fault option codes. Example: "3,,5" with
            // option2 "2" fills slot 0 with fault option 3, skips the empty item, fills slot 1
            // with option 5 and slot 2 with main option 2 on the other background, and hides slot
            // 3.
            String brief = Act_Order_Detail.mRptInfo.repair_list.get(groupPosition).brief_desc;
            String[] quess = brief == null ? new String[0] : brief.split(",");
            int k = 0;
            try {
                int dev_type = Integer.parseInt(Act_Order_Detail.mRptInfo.repair_list.get(groupPosition).dev_type);
                for (int j = 0; j < quess.length; j++) {
                    LogUtil.d(TAG, "quess: " + quess[j]);
                    if (TextUtils.isEmpty(quess[j])) {
                        continue;
                    }
                    holder.tv_que[k].setText(AccountManager.getInstance().getConfForFaultOption(Integer.parseInt(quess[j]), dev_type));
                    holder.tv_que[k].setBackgroundResource(R.drawable.selector_item_que_des_focu);
                    holder.tv_que[k].setVisibility(View.VISIBLE);
                    k++;
                }
                // A positive option2 adds one main-option tag after the fault tags, on a different
                // background.
                if (Integer.parseInt(Act_Order_Detail.mRptInfo.repair_list.get(groupPosition).option2) > 0) {
                    holder.tv_que[k].setText(AccountManager.getInstance().getConfForMainOption(Integer.parseInt(Act_Order_Detail.mRptInfo.repair_list.get(groupPosition)
                            .option2), dev_type));
                    holder.tv_que[k].setBackgroundResource(R.drawable.selector_item_que_main_focu);
                    holder.tv_que[k].setVisibility(View.VISIBLE);
                    k++;
                }
                // Unused slots are set INVISIBLE rather than GONE, so they keep their space in the
                // row; this also clears tags left behind by a recycled row.
                for (; k < 4; k++) {
                    holder.tv_que[k].setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // A parse failure or overflow hides only the slots not filled yet.
                for (; k < 4; k++) {
                    holder.tv_que[k].setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

}
