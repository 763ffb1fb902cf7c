/*
 * Shared constants: server and image hosts chosen by the mIsTest flag, request, payment and
 * message codes, preference keys, and a phone number pattern.
 */
package com.jalrarex.common;

import android.os.Environment;

public class Constant {
    public static final String    CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Not final, but the final host constants below are computed from it once when the class
     * initializes. Changing it at runtime does not switch them.
     */
    public static boolean mIsTest = false;
    // 登录地址
    public static final String diomain_name = mIsTest ?
            "test.example" :"app.example";
    /**
     * Base address for API requests, fixed at class initialization like the hosts around it.
     */
    public static final String SERVICE_ADDRESS = mIsTest ?
            "http://203.0.113.10:9090" : "http://mallapi.example";
    //图片地址 (system property master.server=host:port, as in C, points it at this machine)
    public static final String pic_url = System.getProperty("master.server", "").length() > 0 ? System.getProperty("master.server") : mIsTest ?
            "test.example" : "pic.example";
    //保存Activity的Tag
    public final static String ACTIVITY_TAG = "activitytag";

    /** 保存头像的文件夹 */
    public static String MyAvatarDir = Environment.getExternalStorageDirectory() + "/avatar/";

    public static final String TABLEMESSAGE = "msmq";

    public static final int REQUESTCODE_UPLOADAVATAR_CAMERA   = 1001;// 拍照修改头像
    public static final int REQUESTCODE_UPLOADAVATAR_LOCATION = 1002;// 本地相册修改头像
    public static final int SELECT_HEADING = 0;          //选择工机具产品类型
    public static final int SELECT_BRAND = 1;          //选择工机具品牌
    public static final int SELECT_DEVTYPE = 2;          //选择工机具类型

    /**
     * Payment type codes; the value 2 is not used among them.
     */
    public static final int PAY_LEFT = 0;                //余额支付
    public static final int PAY_BB = 1;                //备备支付
    public static final int PAY_WEIXIN = 3;                //微信支付
    public static final int PAY_ALI = 4;                //支付宝支付
    public static final int PAY_UNION = 5;                //银联支付

    /**
     * Order status and equipment values are strings, so they are compared as text.
     */
    public static final String NORMAL_ORDER = "0"; //正常工机具订单
    public static final String DELETED_ORDER = "-1";
    public static final String ENT_EQUIPMENT = "0";//换电设备

    //图片地址
    public static final String user_image_url = "http://"+ pic_url + "/app/icon/uid/mini/1_";
    public static final String entgroup_image_url = "http://"+ pic_url + "/app/eid/logo/mini/3_";
    public static final String mst_image_url = "http://"+ pic_url + "/app/icon/mstid/source/2_";

    //请求代码
    public static final int REQUEST_GET = 5001;
    public static final int REQUEST_POST = 5002;

    public static final int Act_QueDes = 2;

    public static final String ORDER_MESSAGE_NAME = "order_message";
    /**
     * Order message node codes; they are ints, unlike the string message codes below.
     */
    public static final int ORDER_MESSAGE_CONFIRM = 10013;    //停机订单确认信息的节点
    public static final int ORDER_MESSAGE_REPORT = 10011;  //供应商上传数据给个人
    public static final int ORDER_MESSAGE_INVALID = 10010;    //未支付订单随后失效通知
    public static final int ORDER_MESSAGE_PAY = 10014;

    /**
     * Message type codes are kept as strings.
     */
    public static final String MESSAGE_NEW = "2001";   //群消息 ,out_messegenumber
    public static final String MESSAGE_NOTIFY = "2002"; //群通知，out_subcribnumber
    public static final String NOTIFICATION = "2003";//好友通知,out_number
    public static final String REFUSE_GROUP = "2005";//拒绝被加入群聊
    public static final String ACCOUNT_SHUT = "2006";//账号冻结
    public static final String PUT_PHONT = "phont";
    public static final String PUT_PASSWORD = "password";
    public static final String message_shock = "message_shock";
    public static final String message_voice = "message_voice";
    public static final String ACCOUNT= "account";
    /**
     * Every alternative is anchored with ^ and $ and matches 11 characters in all. 13812345678
     * matches the first alternative, while 15412345678 matches none, because 15 must be followed
     * by a character other than 4.
     */
    public static final String PHONE= "^13[\\d]{9}$|^14[5,7]{1}\\d{8}$|^15[^4]{1}\\d{8}$" +
        "|^17[0,6,7,8]{1}\\d{8}$|^18[\\d]{9}$";
}
