/*
 * Builds protobuf requests for the master-side socket protocol and frames them for sending. It
 * also keeps a pull index for each message type in the "msgidx" SharedPreferences file.
 * enclosureHead fills the common head and leaves cmd and svcid to each caller, which then builds a
 * body and passes head and body to processPrefix. createReqs reads the stored index for a type,
 * saveReqsIndex advances it after a pull response is handled, and initReqsIndex wipes all of them.
 */
package com.jalrarex.master.base;

import android.content.Context;
import android.content.SharedPreferences;

import base.Base;
import base.Define;

import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.ByteUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.SocketCallback;

import lbs.Lbs;

import message.Message;

import pull.Pull;

import report.Report;

public class MessageProtocol {
    public static final String TAG = "MessageProtocol";

    /**
     * Sequence counter shared by every head; the post-increment in enclosureHead gives the first
     * head 0, the next 1, and so on.
     */
    public static int nSeq = 0;
    public static boolean haveSendPullInfo = false;
    /**
     * getPickup treats a value of zero or below in either coordinate as no known location.
     */
    public static double longitude;
    public static double latitude;
    public static String city = "";

    /**
     * Returns the builder unbuilt so the caller can add cmd and svcid before build(); the
     * timestamp is in seconds.
     */
    private static Base.gybs_req_head.Builder enclosureHead() {
        long timestamp = System.currentTimeMillis() / 1000;
        Define.OBJ_GYBS src = Define.OBJ_GYBS.newBuilder()
                .setId(Integer.valueOf(AccountManager.getInstance().getUser().data.mstid))
                .setType(Define.T_OBJ.O_MASTER).build();

        return Base.gybs_req_head.newBuilder()
                .setObj(src)
                .setVer(1)
                .setSeq(nSeq++)
                .setTimestamp(System.currentTimeMillis() / 1000);
    }

    private static void sendBase() {
        Base.gybs_req_head.Builder headBuilder = enclosureHead();
        headBuilder.setCmd(Base.gybs_cmd.cmd_push_info_inform);
        headBuilder.setSvcid(Base.gybs_svc.svc_push);

        Base.gybs_req_head head = headBuilder.build(); //set head

        Message.push_info_inform body = Message.push_info_inform.newBuilder()
                .setOs(2)
                .setPushid("10111")
                .setSessionkey("911911").build();

         processPrefix(head, body);
    }


    private static Pull.pull_msg_req_unit createReqs(int type) {
        SharedPreferences sp = MainApp.getInstance().getSharedPreferences("msgidx",Context.MODE_PRIVATE);
        // The key is the type as a decimal string, and 0 is returned when nothing has been saved
        // for that type yet.
        int idx = sp.getInt("" + type, 0);

        LogUtil.d(TAG, "[createReqs]: type: " + type + ", old msgidx: " + idx);

        return Pull.pull_msg_req_unit.newBuilder()
                .setType(type)
                .setMsgidx(idx)
                .build();
    }

    public static void saveReqsIndex(int type, int newMsgCount, int maxIdx, int userIdx) {
        SharedPreferences sp = MainApp.getInstance().getSharedPreferences("msgidx",Context.MODE_PRIVATE);
        String typeStr = "" + type;
        int idx = sp.getInt(typeStr, 0);

        LogUtil.d(TAG, "[saveReqsIndex]: ***" + newMsgCount +"*** new msg , old msgidx: " + idx + ", serverIndex: " + maxIdx + ", userIndex: " + userIdx);
        // A stored 0 counts as no index yet, so the start comes from the user index. Example:
        // userIdx 40 and newMsgCount 5 give 46, and with maxIdx 44 the clamp below lowers it to
        // 45. A stored 46 with 3 new messages becomes 49.
        if (idx == 0) {
            idx = userIdx + newMsgCount + 1;
        } else {
            idx += newMsgCount;
        }
        // Never stores more than one past the server's highest index.
        if (idx > maxIdx + 1) {
            idx = maxIdx + 1;
        }

        LogUtil.d(TAG, "[saveReqsIndex]: save index:" + idx);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(typeStr, idx);
        editor.commit();
    }

    /**
     * Removes every type's index, so the next createReqs sends 0 and the next saveReqsIndex starts
     * again from the user index.
     */
    public static void initReqsIndex() {
        SharedPreferences sp = MainApp.getInstance().getSharedPreferences("msgidx",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Needs both coordinates and a logged-in account. Otherwise it asks LocationMgr for a location
     * and, on success, calls itself again to repeat this check.
     */
    private static void getPickup(final SocketCallback cb) {
        //check location
        if (longitude <= 0 || latitude <= 0 || !AccountManager.getInstance().getLoginStatus()) {
            LocationMgr.getInstance().getLoc(new LocationMgr.OnLocListener() {
                @Override
                public void onLoc(double longitude, double latitude) {
                    getPickup(cb);
                }

                @Override
                public void onFail() {

                }
            });

            return;
        }

        Base.gybs_req_head.Builder builder = enclosureHead();

        builder.setCmd(Base.gybs_cmd.cmd_report_mst_pickup);
        builder.setSvcid(Base.gybs_svc.svc_rob);

        Base.gybs_req_head head = builder.build(); //set head

        // create body
        Lbs.T_CORD crd = Lbs.T_CORD.newBuilder().setLongitude(longitude).setLatitude(latitude).build();
        Report.report_master_pickup_req body = Report.report_master_pickup_req.newBuilder()
                .setType(1001)
                .setCord(crd)
                .build();

         processPrefix(head, body);
    }

    /**
     * Frame layout: one flag byte, four bytes of head length, four bytes of body length, then the
     * head bytes and the body bytes. Example: a 12-byte head and a 30-byte body give 9 + 12 + 30 =
     * 51 bytes. arraycopy takes four bytes from each intToBytes result.
     */
    public static byte[] processPrefix(GeneratedMessage head, GeneratedMessage body) {
        byte flag = (byte)0x01;
        byte[] prefix = new byte[9];
        byte[] bhead = head.toByteArray();
        byte[] bbody = body.toByteArray();
        prefix[0] = flag;
        System.arraycopy(ByteUtil.intToBytes(bhead.length), 0, prefix, 1, 4);
        System.arraycopy(ByteUtil.intToBytes(bbody.length), 0, prefix, 5, 4);
        return ByteUtil.combineBytes(prefix,bhead,bbody);
    }
}
