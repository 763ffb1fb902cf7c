/*
 * Lets a user cancel an order by choosing a reason and optionally typing one. initView reads the
 * order id and wires up the title bar, whose right button submits. initData fills the reason grid
 * from the account's configured options for rpt_type. onSubmit sends the first selected reason id,
 * with 1999 added when text was typed, plus the text as JSON through ClientManage. On a zero ret
 * it sets result code 1 and finishes.
 */
package com.jalrarex.master.order;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import base.Base;

import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.UserConfInfo;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.order.adapter.CancelOrderItemAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

import report.Report;

public class OrderCancelActivity extends BaseActivity implements CancelOrderItemAdapter.OnItemTextClickListener {
    public static final String TAG = "CancelOderActivity";
    /**
     * Order id from the "id" extra; it is sent with the cancel operation.
     */
    private String m_id;
    // 原因列表
    private GridView cancel_order_grid;
    // 输入原因
    private EditText mReason;
    // 适配器
    private CancelOrderItemAdapter adapter;
    // 报修类型
    private int rpt_type = 3;
    // 设置数据
    private List<UserConfInfo.TChgmstReasonOptionEntity.DataEntity1> dataOption;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_order_cancel);

        initView();
        // initView must run first, because initData attaches the adapter to the grid that initView
        // looks up.
        initData();

    }

    private void initView() {
        Bundle bundle = getIntent().getExtras();
        // Requires an "id" extra; without extras bundle is null.
        m_id = bundle.getString("id");

        showTopView(true);
        setTopTitleText("取消订单");
        getTopLeftImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderCancelActivity.this.finish();

            }
        });
        getTopRightTextView().setVisibility(View.VISIBLE);
        getTopRightTextView().setText("确定");
        getTopRightTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        mReason = (EditText) findViewById(R.id.reason);
        cancel_order_grid = (GridView) findViewById(R.id.cancel_order_grid);
    }

    private void initData() {

        // getConfInfo must not return null here; a null would throw on the next line.
        UserConfInfo userConf = AccountManager.getInstance().getConfInfo();

        if(userConf.t_mstcancel_reason_option != null) {
            for(int i=0; i<userConf.t_mstcancel_reason_option.size(); ++i) {
                // The entry with rpt_type 3 supplies the options; without one, the first entry with
                // rpt_type below 3 does. With no match dataOption stays null.
                if (userConf.t_mstcancel_reason_option.get(i).rpt_type <= rpt_type
                        && (dataOption == null || userConf.t_mstcancel_reason_option.get(i).rpt_type == rpt_type)) {
                    dataOption = userConf.t_mstcancel_reason_option.get(i).reason_option;
                    if (userConf.t_mstcancel_reason_option.get(i).rpt_type == rpt_type) {
                        break;
                    }
                }
            }
        }


        // dataOption is passed as is, even when no entry matched and it is still null.
        adapter = new CancelOrderItemAdapter(getApplicationContext(), dataOption, 1);
        cancel_order_grid.setAdapter(adapter);
        // Each reason tap calls onItemTextClick, which enables or disables the confirm button.
        adapter.setOnItemTextCLickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("取消订单界面");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("取消订单界面");
    }

    private void onSubmit() {
        // Submitting with nothing selected only shows a toast; nothing is sent.
        if (adapter.getSelectSize() <= 0) {
            Toast.makeText(getApplicationContext(), "请选择取消订单原因", Toast.LENGTH_SHORT).show();
        } else {

            // Only the first selected id is sent; e.g. with ids 4 and 7 selected, reasonIds starts
            // as "4".
            String reasonIds = "" + adapter.getSelectIds()[0];
            String reasonText = mReason.getText().toString();
            if (!TextUtils.isEmpty(reasonText)) {
                if (!TextUtils.isEmpty(reasonIds)) {
                    reasonIds += ",";
                }
                // E.g. with id 4 selected and some text typed, reasonIds becomes "4,1999".
                reasonIds += "1999";// 其他原因
            }

            // 转义用户输入，避免破坏 JSON 结构
            String json = "{\"reason_id\":" + JSONObject.quote(reasonIds) + ",\"reason\":" + JSONObject.quote(reasonText) + "}";

            // The callbacks below close this dialog on both success and failure.
            showLoadingDialog();
            ClientManage.getInstance().Send_OrderOperate(m_id, Report.report_operation.report_op_kill_bill, json, new SocketCallback() {
                @Override
                public void onSended() {
                }

                @Override
                public void onSuccess(GeneratedMessage head, byte[] body) {
                    hideLoadingDialog();
                    Base.gybs_rsp_head hd = (Base.gybs_rsp_head) head;
                    // On a non-zero ret the screen stays open, so the user can try again.
                    if (hd.getRet() != 0) {
                        AppUtil.makeText(getApplicationContext(), "操作失败 ");
                    } else {
                        // Result code 1 tells the caller that the cancel went through.
                        setResult(1);
                        OrderCancelActivity.this.finish();
                    }
                }

                @Override
                public void onFailure(int err) {
                    hideLoadingDialog();
                    // Error codes 1 and 2 both show the server error text; any other code only
                    // closes the dialog.
                    if (err == 2) {
                        AppUtil.makeText(getApplicationContext(),
                                getResources().getString(R.string.server_error));
                    }
                    if (err == 1) {
                        AppUtil.makeText(getApplicationContext(),
                                OrderCancelActivity.this.getResources().getString(R.string.server_error));
                    }
                }
            });
        }
    }

    @Override
    public void onItemTextClick(View view, int position) {

        // Runs after each reason tap, so the button follows the current selection count.
        if ((adapter.getSelectSize()) > 0) {
            setRightEnable(true);
        } else {
            setRightEnable(false);
        }
    }

    /**
     * Enabled shows white text; disabled uses a different fixed color.
     */
    private void setRightEnable(boolean isEnable) {
        if (isEnable) {
            getTopRightTextView().setEnabled(true);
            getTopRightTextView().setTextColor(Color.rgb(255, 255, 255));
        } else {
            getTopRightTextView().setEnabled(false);
            getTopRightTextView().setTextColor(Color.rgb(253, 145, 68));
        }
    }
}
