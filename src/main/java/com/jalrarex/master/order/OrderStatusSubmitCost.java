/*
 * Screen for entering a labor cost amount for one order. It reads the order id and the minimum,
 * maximum and current amounts from the launching intent and shows the current amount in the edit
 * box. As the user types, the amount is kept in cents in nCur. The allowed range is displayed, and
 * it is fetched over the socket client by order id when either bound is zero. Both title buttons
 * hand min, max and cur back to the caller with result code 2.
 */
package com.jalrarex.master.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import base.Base;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.master.R;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.jalrarex.master.net_manage.ClientManage;

import report.Report;

public class OrderStatusSubmitCost extends Activity implements OnClickListener {
	public static final String TAG = "OrderStatusSubmitCost";
	private TitleRelativeLayout titleRelative;
	private EditText cost_et;
	private String m_id;
	private int nMin;
	private int nMax;
	private int nCur;
	private TextView cost_tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order_submit_cost);
		initViews();
	}

	private void initViews() {
		Bundle bundle = getIntent().getExtras(); 
		// The launching intent must carry extras, since all four values come from this bundle; a
		// missing int key reads as 0.
		this.m_id = bundle.getString("id");
		this.nMin = bundle.getInt("min");
		this.nMax =  bundle.getInt("max");
		this.nCur =  bundle.getInt("cur");
		
	    titleRelative = (TitleRelativeLayout) findViewById(R.id.title_layout);
	    titleRelative.setTitleText("工时费");
		titleRelative.getTitleLeft().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Back only sets a result when a positive amount was entered; otherwise the screen
				// closes without setting one.
				if(nCur > 0){
					Intent intent = new Intent(OrderStatusSubmitCost.this, OrderStatusSubmitPart.class);
					intent.putExtra("min",nMin);
					intent.putExtra("max", nMax);
					intent.putExtra("cur", nCur);
					OrderStatusSubmitCost.this.setResult(2, intent);
					OrderStatusSubmitCost.this.finish();
				}
				finish();
			}
		});
		titleRelative.getTitleRight().setVisibility(View.VISIBLE);
		titleRelative.getTitleRight().setText("确定");
		titleRelative.getTitleRight().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("min", nMin);
				intent.putExtra("max", nMax);
				intent.putExtra("cur", nCur);
				// Confirm returns the current cents value as it stands, whether or not it falls
				// inside min and max.
				OrderStatusSubmitCost.this.setResult(2, intent);
				OrderStatusSubmitCost.this.finish();
			}
		});
		
		cost_et = (EditText) findViewById(R.id.cost_et);
		// The amount is held in cents but shown in whole yuan by integer division, so 1250 shows
		// as "12" and the fraction is dropped; zero leaves the box empty.
		if(nCur !=0){
			cost_et.setText( "" + nCur /100);
		}
		cost_et.addTextChangedListener(new TextWatcher() {
			 
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	
            	String text = s.toString();
            	if(text.equals("")){
            		nCur = 0 ;
            	}else{
            		// amount is entered in yuan and kept in cents
            		try {
            			// For example, "12.5" gives 1250.0, which rounds to 1250; text that cannot
            			// be parsed, such as ".", resets the amount to 0.
            			nCur =(int) Math.round( Double.parseDouble(text) * 100);
            		} catch (NumberFormatException e) {
            			nCur = 0 ;
            		}
            	}
            	
            }
 
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                 
            }
 
            @Override
            public void afterTextChanged(Editable s) {
 
            }
            
        });
		
		cost_tv = (TextView) findViewById(R.id.cost_tv);
		// getCostRange
		if(nMin==0||nMax==0){
			cost_tv.setText("");
			ClientManage.getInstance().Send_getCostRange(m_id, new SocketCallback() {
				@Override
				public void onSended() {
					LogUtil.d(TAG, "[getCostRange] request");
				}
				@Override
				public void onSuccess(GeneratedMessage head, byte[] data) {
					Base.gybs_rsp_head hd = (Base.gybs_rsp_head) head;
					// A nonzero ret in the response head means the request was refused, so the
					// bounds keep their old values.
					if(0!=hd.getRet()){
						AppUtil.makeText(OrderStatusSubmitCost.this, "获取失败 ");
					}else{
						try {
							Report.report_getinfo_rsp bd = Report.report_getinfo_rsp.parseFrom(data);
							// The fetched bounds overwrite the fields, so both title buttons later
							// return the server's range instead of the zeros that came in.
							nMin = bd.getLaborcostMin();
							nMax = bd.getLaborcostMax();
							cost_tv.setText("¥ " + AppUtil.formatNumber(nMin, 100) + " ~ " + AppUtil.formatNumber(nMax, 100));
							LogUtil.d(TAG, "[getCostRange]: min:" + nMin + " max: "+ nMax);
						} catch (InvalidProtocolBufferException e) {
							e.printStackTrace();
							LogUtil.e(TAG, "[getCostRange]: err ");
						}
					}
				}
				@Override
				public void onFailure(int statusCode) {
					// Only status codes 1 and 2 produce a message; any other failure code is
					// silent.
					if (statusCode == 2) {
						AppUtil.makeText(OrderStatusSubmitCost.this,getResources().getString(R.string.server_hint6));
					}
					if (statusCode == 1) {
						AppUtil.makeText(OrderStatusSubmitCost.this,getResources().getString(R.string.server_error));
					}
				}
			});
		}else{
			cost_tv.setText("¥ " + AppUtil.formatNumber(nMin, 100) + " ~ " + AppUtil.formatNumber(nMax, 100));
		}
	}

	@Override
	public void onClick(View v) {
			v.getId();
			
	}
}
