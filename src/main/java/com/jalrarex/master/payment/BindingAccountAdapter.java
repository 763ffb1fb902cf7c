/*
 * Renders each bound account as a row showing its type and a masked number, with a delete icon.
 * The type label and the channel used for unbinding both come from trade, where "4" means Alipay
 * and any other value a bank card. Deleting asks for confirmation and sends the unbind over the
 * socket. On success it removes the entry from the shared list, clears the saved account and hands
 * the list back to ApplyDepositActivity, which the context must be.
 */
package com.jalrarex.master.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import base.Base;

import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.jalrarex.master.net_manage.ClientManage;

import java.util.List;

import pay.Pay;

public class BindingAccountAdapter extends BaseAdapter {
    Context context;
    /**
     * The same list object ApplyDepositActivity passes in; removals here change it in place.
     */
    List<BindingAccountInfo.DataEntity> list;
   LayoutInflater inflater;




    public BindingAccountAdapter(Context context, List<BindingAccountInfo.DataEntity> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent ) {
        final BindingAccountInfo.DataEntity dataEntity = list.get(position);
       convertView = inflater.inflate(R.layout.binding_account_item, null);
        TextView tv_accountType = (TextView) convertView.findViewById(R.id.tv_account_type);
        TextView tv_accountName = (TextView) convertView.findViewById(R.id.tv_account_name);
        // Channel defaults to debit card; trade "4" switches both the label and the channel to
        // Alipay. trade must not be null for the equals call.
        Pay.t_trade_channel chl= Pay.t_trade_channel.trade_chnl_union_debit_pay;
        if (dataEntity.trade.equals("4")) {
            tv_accountType.setText("支付宝");
            chl= Pay.t_trade_channel.trade_chnl_alipay;
        }else {
            tv_accountType.setText("银行卡");

        }
        // mask the middle of long account numbers
        String num;
        // Numbers longer than nine characters keep the first three and last five characters around
        // five stars, so "ABCDEFGHIJ" shows as "ABC*****FGHIJ". Shorter ones show whole.
        if(dataEntity.payno.length()>9){
            num=dataEntity.payno.substring(0,3)+"*****"+ dataEntity.payno.substring(dataEntity.payno.length()-5,dataEntity.payno.length());
        }else {
            num=dataEntity.payno;
        }
        tv_accountName.setText(num);
        // The final copy lets the delete callbacks use this row's channel and entry.
        final Pay.t_trade_channel finalChl = chl;
        convertView.findViewById(R.id.iv_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.showDialogue(context, "", "确定要删除账户?", new CustomDialog.ButtonCallBack() {
                    @Override
                    public void onCancel(View view) {
                    }

                    @Override
                    public void onOk(View view) {
                        ClientManage.getInstance().Send_unBindAccount(finalChl,dataEntity.payno, new SocketCallback() {
                            @Override
                            public void onSended() {

                            }

                            @Override
                            public void onSuccess(GeneratedMessage mshead, byte[] msBody) {
                                Base.gybs_rsp_head rsph = (Base.gybs_rsp_head) mshead;
                                if (rsph.getRet() == 0) {
                                    ((ApplyDepositActivity) context).clearPayno(dataEntity.payno);

                                   // After clearing the activity's field, drops the entry from the
                                   // shared list and blanks the saved account so onResume does not
                                   // restore it. It then refreshes the rows and writes the list
                                   // back to the activity's dataEntitys.
                                   list.remove(dataEntity);
                                    AppUtil.putString(context,"","account");
                                    BindingAccountAdapter.this.notifyDataSetChanged();
                                    ((ApplyDepositActivity)context).dataEntitys= list;
                                } else {
                                    // A non-zero ret leaves the list untouched and shows the code.
                                    AppUtil.makeText(context, context.getResources().getString(R.string.unbind_account_fail)+rsph.getRet());

                                }
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
                            }
                        });

                    }
                });



            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id; rows carry no stable key.
        return position;
    }
}
