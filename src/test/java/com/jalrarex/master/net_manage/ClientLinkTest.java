/*
 * Tests the net_manage TCP client against handlers registered on the Backend. A request must reach
 * the handler as a header plus a body that parses, and the reply must reach the caller's callback
 * matched by sequence number. A request that gets no answer must fail after the timer's resend.
 * connect() registers a push handler, logs in and starts ClientManage, and it returns only once
 * the server has pushed something, which shows the link is up. Handler and callback results go
 * into one list in arrival order, so each test reads them by index.
 */
package com.jalrarex.master.net_manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.protobuf.GeneratedMessage;
import com.jalrarex.common.SocketCallback;
import com.jalrarex.master.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import backend.Backend;
import base.Base;
import report.Report;

/** The TCP link of net_manage against the stand-in: framing, replies matched by seq, timeout. */
public class ClientLinkTest extends AppTestBase {
    /**
     * A copy-on-write list, because entries are written from the handler's thread and from
     * callbacks while the test thread polls them.
     */
    private final List<Object> got = new CopyOnWriteArrayList<Object>(); // what the stand-in and the callback saw
    /**
     * Blocks the unanswered-request handler until release() counts it down after each test, so
     * that handler does not wait forever.
     */
    private final CountDownLatch hold = new CountDownLatch(1);

    /**
     * Records the reply head or failure code only when it is delivered on the main looper.
     * Otherwise it records a marker string, which makes the type and index checks fail.
     */
    private final SocketCallback callback = new SocketCallback() {
        public void onSuccess(GeneratedMessage head, byte[] body) {
            got.add(Looper.myLooper() == Looper.getMainLooper() ? head : "not on main thread");
        }

        public void onFailure(int code) {
            got.add(Looper.myLooper() == Looper.getMainLooper() ? code : "not on main thread");
        }

        public void onSended() {
        }
    };

    @Before
    public void connect() {
        List<Object> pushed = new CopyOnWriteArrayList<Object>();
        // Any push from the server proves that the connection and the login on it are complete.
        Backend.tcp(Base.gybs_cmd.cmd_push_info_inform, (head, body) -> {
            pushed.add(head);
            return new Backend.Rsp(0);
        });
        login("13800138001", "123456");
        ClientManage.getInstance().init();
        assertTrue(idleUntil(() -> !pushed.isEmpty(), 30000));
    }

    @After
    public void release() {
        hold.countDown();
    }

    @Test
    public void requestArrivesAsOneFrameAndItsReplyReachesItsCallback() {
        // The handler records the request head and the parsed body, then answers with ret 60001 so
        // that exact value can be seen arriving at the callback.
        Backend.tcp(Base.gybs_cmd.cmd_report_rob, (head, body) -> {
            got.add(head);
            got.add(Report.report_rob_req.parseFrom(body));
            return new Backend.Rsp(60001);
        });
        ClientManage.getInstance().Send_rob("42", callback);
        // Three entries in order: the request head, the request body, then the reply head from
        // onSuccess.
        assertTrue(idleUntil(() -> got.size() == 3, 30000));
        Base.gybs_req_head req = (Base.gybs_req_head) got.get(0);
        // The logged-in user's id 1001 travels in the head's obj.
        assertEquals(1001, req.getObj().getId());
        assertEquals(Base.gybs_svc.svc_rob, req.getSvcid());
        assertEquals(42L, ((Report.report_rob_req) got.get(1)).getRptid());
        Base.gybs_rsp_head rsp = (Base.gybs_rsp_head) got.get(2);
        // The reply head carries the request's seq, which is how the client matched it to this
        // callback.
        assertEquals(req.getSeq(), rsp.getSeq());
        assertEquals(60001, rsp.getRet());
    }

    @Test
    public void unansweredRequestFailsWithCode1() throws Exception {
        Backend.tcp(Base.gybs_cmd.cmd_report_rob, (head, body) -> {
            // The handler blocks, so the request stays pending in the client's timer table.
            hold.await(); // no answer while the test runs
            return new Backend.Rsp(0);
        });
        ClientManage c = ClientManage.getInstance();
        c.Send_rob("42", callback);
        // The client's pending-request table is read by field name through AppTestBase's get.
        CTimeModal pending = (CTimeModal) get(c, "mTimeModel");
        for (int i = 0; i < 2; i++) { // two ticks of the 4 s timer, each 4 s after the send: resend, then give up
            // Every pending send is backdated by 4000 ms so the tick treats it as due. This is
            // redone on each pass because the resend stamps a new send time.
            for (int j = 0; j < pending.getMessageSize(); j++) pending.getMessage(j).setSendTime(System.currentTimeMillis() - 4000);
            c.OnTimeExpired(0);
        }
        assertTrue(idleUntil(() -> !got.isEmpty(), 30000));
        // Failure code 1 arrives on the main thread.
        assertEquals(1, got.get(0));
    }
}
