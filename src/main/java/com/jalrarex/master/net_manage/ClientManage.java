/*
 * A singleton that sits between the TCP layer and the app's request code. It packs each request
 * with CPacketGroup and tags it with a sequence number from CPacketSeq. It records the request in
 * the CTimeModal pending list, then sends it through CTcpManage. Received bytes go to
 * CParseManage, whose callbacks post response and notify packets onto a Handler. A response
 * removes its pending entry by sequence and fires the stored SocketCallback, while a notify
 * triggers a pull request. A shared CTimeOut drives resends up to a repeat limit; after that the
 * connection is treated as lost, pending requests fail and a reconnect starts.
 */
package com.jalrarex.master.net_manage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import base.Base;
import base.Define;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.LocationMgr;
import com.jalrarex.master.base.MessageProtocol;
import com.jalrarex.master.base.ProcessNotify;
import com.jalrarex.master.order.BCDispatch;
import com.jalrarex.master.order.BCTask;

import java.util.List;

import pay.Pay;

import pull.Pull;

import report.Report;

/**
 * Implements four listener interfaces so this one object receives connection, timer, parse and
 * heartbeat callbacks.
 */
public class ClientManage implements IConnectListener, IOnTimerExpired, IParseListener, IHeatBeatCall {
	private final String TAG = "ClientManage";
	/**
	 * Stays null until init or onReConnect fetches the CTcpManage singleton; most Send_ methods
	 * drop or fail the request while it is null.
	 */
	private CTcpManage mCTcpManage;
	private Context mContext;
	/**
	 * Holds the pending requests, each with its sequence, callback and packed bytes for resending,
	 * plus the single timer they share.
	 */
	private CTimeModal mTimeModel = null;
	/**
	 * Last status passed to onConnectStatuListener; onReConnect only starts a new attempt while
	 * this is false.
	 */
	private boolean mCurConnectStatu = false;
	private Handler mHandler;
	/**
	 * Message.what codes used only to route parsed packets inside the Handler; they just need to
	 * differ from each other.
	 */
	private final int MSG_RSPPACKET = 0x03E9;
	private final int MSG_NOTIFYPACKET = 0x03EA;
	/** 网络心跳保鲜 */
	private CHeatBeatManage mHeatBeat;
	/** 解包 **/
	private CParseManage mParseManage;
	/** 打包 */
	private CPacketGroup mPacket;
	/**
	 * Volatile so the double-checked lock in getInstance publishes a fully built object; onExit
	 * sets it back to null so the next getInstance builds a fresh one.
	 */
	public static volatile ClientManage instance = null; // 单例

	/**
	 * Double-checked locking on the static lock object, which class initialisation creates before
	 * any call can reach here.
	 */
	public static ClientManage getInstance() {
		if (instance == null) {
			synchronized (object) {
				if (instance == null) {
					instance = new ClientManage();
				}
			}
		}
		return instance;
	}

	private static Object object = new Object();

	/**
	 * Wires the parser and the heartbeat back to this object; because initHandler uses the
	 * no-argument Handler constructor, this must run on a thread that has a Looper, or Android
	 * throws.
	 */
	public ClientManage() {
		mParseManage = new CParseManage();
		mParseManage.SetListener(this);
		mPacket = new CPacketGroup();
		mTimeModel = new CTimeModal();
		mHeatBeat = new CHeatBeatManage(this);
		// init Handler
		initHandler();
	}

	private void initHandler() {
		// Bound to the Looper of the constructing thread, so ParseRspPacket and ParseNotifiyPacket
		// always run on that thread, one at a time.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Object[] result;
				switch (msg.what) {
				// The Object array is packed as {head, body} by onParseRspPacket and
				// onParseNotifiyPacket.
				case MSG_RSPPACKET:
					result = (Object[]) msg.obj;
					ParseRspPacket((com.google.protobuf.GeneratedMessage) result[0], (byte[]) result[1]);
					break;
				case MSG_NOTIFYPACKET:
					result = (Object[]) msg.obj;
					ParseNotifiyPacket((com.google.protobuf.GeneratedMessage) result[0], (byte[]) result[1]);
					break;
				}
			}
		};
	}

	/**
	 * Takes a Message from the Handler's pool when one exists, otherwise from the global pool; the
	 * callers only send it when mHandler is non-null.
	 */
	private Message obtainMessage(int responseMessage, Object response) {
		Message msg;
		if (mHandler != null) {
			msg = mHandler.obtainMessage(responseMessage, response);
		} else {
			msg = Message.obtain();
			msg.what = responseMessage;
			msg.obj = response;
		}
		return msg;
	}

	/**
	 * Connects on a worker thread; on success the registration, status report and push-info
	 * request are posted to the Handler thread, while on failure the listener hears false on the
	 * worker thread. This variant does not call this class's own onConnectStatuListener, so
	 * heartbeat and status are left to the listener passed in.
	 */
	public void init(final IConnectListener listener) {
		mCTcpManage = CTcpManage.getInstance();
		new Thread() {
			public void run() {
				if (mCTcpManage.initClient()) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mCTcpManage.setCallBack(ClientManage.this);
							listener.onConnectStatuListener(true);
							Send_Push_info_inform(null);
						}
					});
				} else {
					mCTcpManage.stop();
					listener.onConnectStatuListener(false);
				}
			};
		}.start();
	}

	/**
	 * On success everything runs on the worker thread: register as callback, send push info, then
	 * mark online, which starts the heartbeat. A failed connect does nothing further.
	 */
	public void init() {
		mCTcpManage = CTcpManage.getInstance();
		new Thread() {
			public void run() {
				if (mCTcpManage.initClient()) {
					mCTcpManage.setCallBack(ClientManage.this);
					Send_Push_info_inform(null);
					onConnectStatuListener(true);
				}
			};
		}.start();
	}

	/**
	 * Tears down in dependency order: heartbeat timer, parser, socket, then the pending list.
	 * Later data or parse callbacks are dropped because the parser and Handler references are now
	 * null.
	 */
	public void onExit() {
		instance = null;
		if (mHeatBeat != null)
			mHeatBeat.cancel_timeout();
		mHeatBeat = null;
		if (mParseManage != null) {
			mParseManage = null;
		}
		if (mCTcpManage != null) {
			mCTcpManage.stop();
		}
		if (mTimeModel != null)
			mTimeModel.onExit();
		mTimeModel = null;
		mHandler = null;
	}

	/**
	 * parse receviced data
	 * @param data
	 */
	@Override
	public void onReceviceListener(byte[] data) {
		// Null once onExit has run, so bytes arriving after shutdown are ignored.
		if (mParseManage != null) {
			mParseManage.onParseValidData(data);
		}
	}

	@Override
	public void onConnectStatuListener(boolean isConnect) {
		// Passes when the status changes or when the current status is false. So true then true is
		// ignored, but false then false repeats the teardown and the reconnect; false then true
		// marks online again.
		if ((mCurConnectStatu != isConnect || mCurConnectStatu == false)) {
			mCurConnectStatu = isConnect;
			if (isConnect) {
				// Each transition to online restarts the heartbeat timer with the heartbeat
				// manager's own period.
				LogUtil.i(TAG, "Client is Online");
				// ////// set 25 second timeout for HeatBeat
				mHeatBeat.setup_timeout(CHeatBeatManage.HEATBEAT_TIME);
			} else {
				LogUtil.i(TAG, "Client is Offline");
				if (mCTcpManage != null) {
					mCTcpManage.stop();
				}
				// get all message request and callback all
				for (int i = 0; i < mTimeModel.getMessageSize(); i++) {
					// Every pending request is failed with code 1 before the list is cleared, so
					// no caller waits on a request that will never be answered.
					message_seq msg = mTimeModel.getMessage(i);
					SocketCallback callback = msg.getCallBack();
					if (callback != null) {
						callback.sendFailureMessage(1);
					}
				}
				if (mTimeModel != null) {
					mTimeModel.onClearMessage();
				}
				mHeatBeat.cancel_timeout();
				// Runs right after mCurConnectStatu became false, so onReConnect always starts a
				// new attempt here.
				onReConnect();
			}
		}
	}

	/**
	 * Reconnects on a worker thread. On success it registers this object, resends push info and
	 * marks online; on failure nothing retries from here.
	 */
	public void onReConnect() {
		LogUtil.i(TAG, "start ReConnect");
		if (mCurConnectStatu == false) {
			mCTcpManage = CTcpManage.getInstance();
			new Thread() {
				public void run() {
					if (mCTcpManage != null) {
						if (mCTcpManage.ReConnet()) {
							mCTcpManage.setCallBack(ClientManage.this);
							Send_Push_info_inform(null);
							onConnectStatuListener(true);
						}
					}
				};
			}.start();
		}
	}

	/**
	 * Matches pending entries only by sequence number; the stored cmd plays no part. Returns null
	 * when nothing matches, or the entry removed last if several match.
	 */
	public message_seq onRemoveMsg(int msgid) {
		message_seq removed = null;
		if (mTimeModel != null && mTimeModel.getMessageSize() != 0) {
			for (int i = 0; i < mTimeModel.getMessageSize(); i++) {
				message_seq msg = mTimeModel.getMessage(i);
				if (msg != null && msg.getMsgID() == msgid) {
					removed = mTimeModel.RemoveMessage(i);
				}
			}
			if (mTimeModel.getMessageSize() == 0) {
				// With nothing pending, the shared timer is stopped; AddMsgList arms a new one
				// when the next request lands in the empty list.
				CTimeOut time = mTimeModel.getTimeOut();
				if (time != null) {
					time.cancel_timeout();
				}
			}
		}
		return removed;
	}

	/**
	 * The msgID argument is not used: every pending entry is checked against its own send time.
	 * Example: an entry with a repeat count under COUNT_REPEAT whose age reaches TIME_EXPIRED gets
	 * its count raised by one, its send time reset to now and its bytes resent. At the limit, the
	 * connection is declared offline and this entry's callback is also told of the failure.
	 */
	@Override
	public void OnTimeExpired(int msgID) {
		if (mTimeModel != null) {
			if (mTimeModel.getMessageSize() != 0) {
				for (int i = 0; i < mTimeModel.getMessageSize(); i++) {
					message_seq msg = mTimeModel.getMessage(i);
					long curTime = System.currentTimeMillis();
					// 当超过设置的时间之后，会有2种处理方式，
					// 1、是第一次超时，则会重新发送网络请求，并修改其发送时间
					// 2、是超过重复发送上线，则执行用户设置的错误回调方法，并执行断网重连操作
					if (msg != null && curTime - msg.getSendTime() >= CTimeModal.TIME_EXPIRED) {
						/** 发生几次重发的工作 */
						if (msg.GetNumRepeat() < CTimeModal.COUNT_REPEAT) {
							msg.AddRepeat();
							msg.setSendTime(curTime);
							if (msg.getData() != null && msg.getData().length > 0 && mCTcpManage != null) {
								mCTcpManage.sendData(msg.getData());
								// Stops after the first resend, so other expired entries wait for
								// a later expiry.
								break;
							}
						} else {
							// Marking offline clears the pending list, so the loop ends after this
							// entry because getMessageSize drops to zero.
							onConnectStatuListener(false);
							SocketCallback callback = msg.getCallBack();
							if (callback != null) {
								callback.sendFailureMessage(1);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 添加发送消息到超时序列
	 * @param seq
	 * @param callback
	 * @param gybs_cmd
	 * @param byData
	 */
	private void AddMsgList(short seq, SocketCallback callback, Base.gybs_cmd gybs_cmd, byte[] byData) {
		// The packed bytes are kept on the entry so OnTimeExpired can resend them unchanged.
		message_seq msg = new message_seq(seq, callback, gybs_cmd);
		msg.SetData(byData);
		if (mTimeModel != null) {
			// The timer is created only for the first entry of an empty list, armed with that
			// entry's sequence; later requests share it until onRemoveMsg empties the list.
			if (mTimeModel.getMessageSize() == 0) {
				CTimeOut time = new CTimeOut();
				time.setCallBackListener(this);
				time.setup_timeout(seq, CTimeModal.TIME_EXPIRED);
				mTimeModel.setTimeOut(time);
			}
			mTimeModel.AddMessage(msg);
		}
	}

	/**
	 * 上传推送相关信息
	 * @param callback
	 * @return
	 */
	public boolean Send_Push_info_inform(SocketCallback callback) {
		// Called with a null callback by init and onReConnect. Any exception while packing,
		// queueing or sending is caught, and the method then returns true.
		try {
			short seq = CPacketSeq.get_seq();
			byte[] byData = mPacket.Combin_Push_info_inform(seq);
			if (byData == null) {
				callback.sendFailureMessage(4);
				return false;
			} else {
				// Queued before sending so that a response arriving right after the send can find
				// its entry by sequence.
				AddMsgList(seq, callback, Base.gybs_cmd.cmd_push_info_inform, byData);
				mCTcpManage.sendData(byData);
				return true;
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * 主动拉取notify
	 * @param type
	 * @return
	 */
	public boolean Send_PullNotify(int type) {
		// Carries no callback; the response is handled inside ParseRspPacket, which may send a
		// further pull. Returns false only when packing fails.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_PullNotify(type, seq);
		if (byData == null) {
			return false;
		} else {
			AddMsgList(seq, null, Base.gybs_cmd.cmd_pull_msg, byData);
			mCTcpManage.sendData(byData);
			return true;
		}
	}

	/**
	 * 创建订单
	 * @param devs
	 *            订单详情参数 repair_info 类型列表
	 * @param time
	 * @param addr
	 *            服务地址
	 * @param serviceRequirements
	 *            服务要求
	 * @param callback
	 * @return 返回发送结果
	 */
	public boolean Send_CreateOrder(List<Report.dev_repair_info> devs, int time, String addr, String serviceRequirements,
			SocketCallback callback) {
		// Failure code 1 is reported for both a packing failure and a missing connection. True
		// means only that the bytes were handed to the socket; the server's answer comes through
		// the callback.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_CreateOrder(seq, devs, time, addr, serviceRequirements);
		if (byData == null) {
			if (callback != null)
				callback.sendFailureMessage(1);
			return false;
		} else if (mCTcpManage == null) {
			if (callback != null)
				callback.sendFailureMessage(1);
			return false;
		} else {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_report_create, byData);
			mCTcpManage.sendData(byData);
			return true;
		}
	}

	/**
	 * 订单操作 详情参考 enum report_operation
	 * @param order_info_id
	 * @param op
	 * @param content
	 * @param callback
	 * @return
	 */
	public boolean Send_OrderOperate(String order_info_id, Report.report_operation op, String content, SocketCallback callback) {
		// Unlike Send_CreateOrder, a packing failure returns false without calling the callback;
		// only a missing connection reports code 1.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_OrderOperate(seq, order_info_id, op, content);
		if (byData == null) {
			return false;
		} else if (mCTcpManage == null) {
			if (callback != null)
				callback.sendFailureMessage(1);
			return false;
		} else {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_report_operation, byData);
			mCTcpManage.sendData(byData);
			return true;
		}
	}

	/**
	 * 订单完成发送订单验证码，并等待用户确认
	 * @param order_info_id
	 * @param callback
	 * @return
	 */
	public boolean Send_SendVerCode(int order_info_id, SocketCallback callback) {
		// Same pattern as Send_OrderOperate: the callback hears nothing on a packing failure.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_SendVerCode(seq, order_info_id);
		if (byData == null) {
			return false;
		} else if (mCTcpManage == null) {
			if (callback != null)
				callback.sendFailureMessage(1);
			return false;
		} else {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_send_verification_code, byData);
			mCTcpManage.sendData(byData);
			return true;
		}
	}

	/**
	 * 订单完成输入验证码结算该笔订单
	 * @param order_info_id
	 * @param varCode
	 * @param callback
	 * @return
	 */
	public boolean Send_CheckVerCode(int order_info_id, String varCode, SocketCallback callback) {
		// Same pattern as Send_OrderOperate; the entered code is packed as given.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_checkVerCode(seq, order_info_id, varCode);
		if (byData == null) {
			return false;
		} else if (mCTcpManage == null) {
			if (callback != null)
				callback.sendFailureMessage(1);
			return false;
		} else {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_verify_verification_code, byData);
			mCTcpManage.sendData(byData);
			return true;
		}
	}

	/**
	 * 抢单接口
	 * @param order_info_id
	 * @param callback
	 */
	public void Send_rob(String order_info_id, SocketCallback callback) {
		// Returns nothing: if packing fails or the connection is missing, the request is dropped
		// and the callback is never called. The void senders below follow the same rule.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_rob(seq, order_info_id);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_report_rob, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * The id list is handed to the packer as given; matching of the answer is by sequence only.
	 */
	public void Send_getValidOrder(List<Long> longs, SocketCallback callback) {
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_getValidOrder(seq, longs);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_report_valid, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * 获得用户周围技师列表
	 * @param callback
	 */
	public void Send_getPickup(SocketCallback callback) {
		// Coordinates at or below zero, or a logged-out account, defer the request until
		// LocationMgr reports a location. onLoc ignores the lon and lat it receives and reruns
		// this whole check, so the request goes out only once the MessageProtocol fields and the
		// login status pass.
		if (MessageProtocol.longitude <= 0 || MessageProtocol.latitude <= 0
				|| !AccountManager.getInstance().getLoginStatus()) {
			// 定位成功后重新发送
			LocationMgr.getInstance().getLoc(new LocationMgr.OnLocListener() {
				@Override
				public void onLoc(double lon, double lat) {
					Send_getPickup(callback);
				}

				@Override
				public void onFail() {
				}
			});
		} else {
			short seq = CPacketSeq.get_seq();
			byte[] byData = mPacket.Combin_getPickup(seq);
			if (byData != null && mCTcpManage != null) {
				AddMsgList(seq, callback, Base.gybs_cmd.cmd_report_mst_pickup, byData);
				mCTcpManage.sendData(byData);
			}
		}
	}

	/**
	 * 获得当前订单的服务费用范围
	 * @param longs
	 * @param callback
	 */
	public void Send_getCostRange(String longs, SocketCallback callback) {
		// Shares cmd_report_getinfo with Send_getCareFare; the answer still reaches the right
		// callback because matching uses the sequence number.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_getCostRange(seq, longs);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_report_getinfo, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * 获得指定订单的总收费
	 * @param longs
	 * @param callback
	 */
	public void Send_getCareFare(String longs, SocketCallback callback) {
		// Same cmd as Send_getCostRange; only the packed content differs.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_getCareFare(seq, longs);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_report_getinfo, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * 充值和向用户付款
	 * @param proto_id
	 * @param toPayType
	 * @param items
	 * @param order_tye
	 * @param from_obj_type
	 * @param order_id
	 * @param notification
	 * @param callback
	 * @return
	 */
	public boolean Send_getOutTradeNo(Base.gybs_cmd proto_id, Pay.t_trade_channel toPayType, Pay.pay_unit[] items,
			Define.OBJ_GYBS order_tye, Define.OBJ_GYBS from_obj_type, String order_id, String notification,
			SocketCallback callback) {
		// The caller-chosen proto_id is both packed into the request and stored as the pending
		// entry's cmd.
		short seq = CPacketSeq.get_seq();

		byte[] byData = mPacket.Combin_getOutTradeNo(seq, proto_id, toPayType, items, order_tye, from_obj_type,
				order_id, notification);
		if (byData == null) {
			return false;
		} else if (mCTcpManage == null) {
			if (callback != null)
				callback.sendFailureMessage(1);
			return false;
		} else {
			AddMsgList(seq, callback, proto_id, byData);
			mCTcpManage.sendData(byData);
			return true;
		}
	}

	/**
	 * 充值
	 * @param proto_id
	 * @param toPayType
	 * @param payChannel
	 * @param type
	 * @param price
	 * @param callback
	 * @return
	 */
	public boolean Send_getChargeTradeNo(Base.gybs_cmd proto_id, Pay.t_trade_channel toPayType, Define.OBJ_GYBS payChannel,
			int type, Pay.t_asset_type price, SocketCallback callback) {
		// Same flow as Send_getOutTradeNo, with the charge fields packed instead of pay items.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_getChargeTradeNo(seq, proto_id, toPayType, payChannel, type, price);

		if (byData == null) {
			return false;
		} else if (mCTcpManage == null) {
			if (callback != null)
				callback.sendFailureMessage(1);
			return false;
		} else {
			AddMsgList(seq, callback, proto_id, byData);
			mCTcpManage.sendData(byData);
			return true;
		}
	}

	/**
	 * 修改用户密码
	 * @param originalPW
	 * @param newPW
	 * @param callback
	 */
	public void Send_alterPw(String originalPW, String newPW, SocketCallback callback) {
		// The password calls share cmd_user_finance; each answer is routed by sequence, not by
		// cmd.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_alterPw(seq, originalPW, newPW);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_user_finance, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * 设定支付密码，第一次登陆时，需要设置
	 * @param pw
	 * @param callback
	 */
	public void Send_setCreatePw(String pw, SocketCallback callback) {
		// Stored under cmd_user_finance like Send_alterPw.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_setCreatePw(seq, pw);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_user_finance, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * 验证支付密码是否相同，用于修改支付宝、银行卡、提现等操作
	 * @param pw
	 * @param callback
	 */
	public void Send_checkPW(String pw, SocketCallback callback) {
		// Stored under cmd_user_finance like Send_alterPw.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_checkPW(seq, pw);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_user_finance, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * 验证是否设定过支付密码
	 * @param callback
	 */
	public void Send_checkPayPW(SocketCallback callback) {
		// Stored under cmd_facc_status_get, which Send_bindAccount also uses.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_checkPayPW(seq);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_facc_status_get, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * 支付宝和银行卡绑定
	 * @param tradeChnl
	 * @param accountNumber
	 * @param bankName
	 * @param bankCity
	 * @param callback
	 */
	public void Send_bindAccount(Pay.t_trade_channel tradeChnl, String accountNumber, String bankName, String bankCity,
			SocketCallback callback) {
		// Stored under cmd_facc_status_get, while Send_unBindAccount uses cmd_user_finance.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_bindAccount(seq, tradeChnl, accountNumber, bankName, bankCity);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_facc_status_get, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * 解绑支付宝或者银行卡
	 * @param tradeChnl
	 * @param accountNumber
	 * @param callback
	 */
	public void Send_unBindAccount(Pay.t_trade_channel tradeChnl, String accountNumber, SocketCallback callback) {
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_unBindAccount(seq, tradeChnl, accountNumber);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_user_finance, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * 提现
	 * @param amount
	 * @param accountID
	 * @param tradeChnl
	 * @param password
	 * @param callback
	 */
	public void Send_applyDeposit(int amount, String accountID, Pay.t_trade_channel tradeChnl, String password,
			SocketCallback callback) {
		// The amount, account, channel and password all go to the packer unchanged.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_applyDeposit(seq, amount, accountID, tradeChnl, password);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_pgw_withdraw, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * 查询技师该维修结果的信息
	 * @param deviceId
	 * @param maintenanceInfoId
	 * @param callback
	 */
	public void Send_get_master_maintenance_result(int deviceId, int maintenanceInfoId, SocketCallback callback) {
		// Same drop-on-failure rule as the other void senders.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_get_master_maintenance_result(seq, deviceId, maintenanceInfoId);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_get_master_maintenance_result, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * 添加技师该维修结果的信息
	 * @param deviceId
	 * @param maintenanceInfoId
	 * @param picUrl
	 * @param content
	 * @param callback
	 */
	public void Send_set_master_maintenance_result(int deviceId, int maintenanceInfoId, String picUrl,
			String content, SocketCallback callback) {
		// Same drop-on-failure rule as the other void senders.
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_set_master_maintenance_result(seq, deviceId, maintenanceInfoId, picUrl, content);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, callback, Base.gybs_cmd.cmd_set_master_maintenance_result, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * Called by CHeatBeatManage through IHeatBeatCall. The heartbeat is queued like any request
	 * but without a callback, so an unanswered heartbeat goes through the same resend and offline
	 * path in OnTimeExpired.
	 */
	public void onSendBeatData() {
		short seq = CPacketSeq.get_seq();
		byte[] byData = mPacket.Combin_HouseKeeping(seq);
		if (byData != null && mCTcpManage != null) {
			AddMsgList(seq, null, Base.gybs_cmd.cmd_push_info_heartbeat, byData);
			mCTcpManage.sendData(byData);
		}
	}

	/**
	 * This holds the type of the last pull started by a notify or by the push-info answer, reused
	 * when a pull response says more data remains.
	 */
	private int mNotify_type;

	/**
	 * 解析Response数据包
	 * @param head
	 *            头数据，所有数据包都含有
	 * @param body
	 *            数据内容
	 */
	private void ParseRspPacket(GeneratedMessage head, byte[] body) {
		// The sequence is read before the switch so the pending entry is found even when decoding
		// a body fails.
		Base.gybs_rsp_head headrsp = (Base.gybs_rsp_head) head;
		int msgid = headrsp.getSeq();
		try {
			Base.gybs_cmd cmd = headrsp.getCmd();
			switch (cmd) {
			case cmd_push_info_inform:
				// A zero ret on the push-info answer starts a type-1 pull and dispatches the
				// PostCoord task; a non-zero ret only clears the pending entry.
				if (headrsp.getRet() == 0) {
					mNotify_type = 1;
					Send_PullNotify(mNotify_type);
					BCDispatch.getInstance().dispatchSingle(BCTask.PostCoord);
				}
				break;
			case cmd_report_operation:
				// 订单操作
				Report.report_operation_rsp operationRsp = Report.report_operation_rsp.parseFrom(body);
				operationRsp.getOp();
				break;
			case cmd_pull_msg:
				Pull.pull_msg_rsp pullRsp = null;
				// The inner catch keeps a bad pull body from skipping the pending-entry removal;
				// ProcessNotify is just not called.
				try {
					pullRsp = Pull.pull_msg_rsp.parseFrom(body);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					LogUtil.e(TAG, "parse notify: " + e);
				}
				if (pullRsp != null) {
					ProcessNotify.getInstance().parseNotifyMsg(pullRsp);
					// An endflag of zero means more remains, so the same type is pulled again
					// until a response carries a non-zero flag.
					if (pullRsp.getEndflag() == 0) {// 还有数据
						Send_PullNotify(mNotify_type);
					}
				}
				break;
			}
		} catch (InvalidProtocolBufferException e) {
		}
		// Runs for every command, including those not in the switch; the callback gets the
		// undecoded head and body.
		message_seq msg = onRemoveMsg(msgid);
		if (msg != null && msg.getCallBack() != null) {
			// 当请求从时效列表中移除，就可以从回调列表里面，找到对应事件的回调方法，并回调出去，
			// 有的回调可能不需要，没有回调则不回调
			msg.getCallBack().onSuccess(head, body);
		}
	}

	@Override
	public void onParseRspPacket(GeneratedMessage head, byte[] body) {
		// Hands the packet to the Handler so the parsing above happens on the Handler's thread;
		// after onExit the packet is dropped.
		if (mHandler != null)
			mHandler.sendMessage(obtainMessage(MSG_RSPPACKET, new Object[] { head, body }));
	}

	/**
	 * parse notify package
	 * @param head
	 * @param body
	 */
	private void ParseNotifiyPacket(GeneratedMessage head, byte[] body) {
		// Only the head's data type is used; the body is ignored.
		Base.gybs_notify_head hh = (Base.gybs_notify_head) head;
		// t_ent_msg pulls with type 0, the other five listed types with type 1, and any unlisted
		// type is ignored.
		switch (hh.getDataType()) {
		case t_rpt_msg:
			mNotify_type = 1;
			Send_PullNotify(mNotify_type);
			break;
		case t_ent_msg:
			mNotify_type = 0;
			Send_PullNotify(mNotify_type);
			break;
		case t_mst_certifcation_msg:
			mNotify_type = 1;
			Send_PullNotify(mNotify_type);
			break;
		case t_auth_ctrl_msg:
			mNotify_type = 1;
			Send_PullNotify(mNotify_type);
			break;
		case t_fin_msg:
			mNotify_type = 1;
			Send_PullNotify(mNotify_type);
			break;
		case t_sns_msg:
			mNotify_type = 1;
			Send_PullNotify(mNotify_type);
			break;
		}
	}

	@Override
	public void onParseNotifiyPacket(GeneratedMessage head, byte[] body) {
		// Posted to the Handler like responses, so notify and response handling never run at the
		// same time.
		if (mHandler != null)
			mHandler.sendMessage(obtainMessage(MSG_NOTIFYPACKET, new Object[] { head, body }));
	}
}
