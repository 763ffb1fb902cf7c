/*
 * Gives every Robolectric test a freshly seeded Backend, a reset app and a closed TCP link around
 * it. setUpApp closes leftovers, restarts the backend, snapshots its TCP handlers and clears the
 * app's static singletons by reflection. tearDownApp waits for reconnect threads to end, closes
 * the link and puts the handlers back. Helpers pump the paused main looper through idleUntil so
 * asynchronous replies can arrive, and they log in or connect the way the screens do.
 */
package com.jalrarex.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.jalrarex.common.AppUtil;
import com.jalrarex.master.account.UserInfo;
import com.jalrarex.master.account.biz.LoginBiz;
import com.jalrarex.master.account.biz.LoginBizImpl;
import com.jalrarex.master.base.*;
import com.jalrarex.master.greendao.DbUtil;
import com.jalrarex.master.net_manage.CTcpManage;
import com.jalrarex.master.net_manage.CTimeModal;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.order.BCDispatch;
import com.jalrarex.master.order.OrderManager;
import com.loopj.android.http.AsyncHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Base of the app tests: the backend stand-in runs in the test JVM, restarted (reseeded) before every test, on a
 * loopback address of this JVM's own (127.x.y.z: HTTP on PORT, TCP 20001), so test JVMs can run side by side;
 * master.server points the app at it before C reads it. App singletons are reset, the TCP link closed after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String HOST;
    protected static final int PORT;
    private static final String STOP = "master.backend.stop";

    static {
        Random r = new Random();
        // The first and last octets run 1 to 254 and the middle one 0 to 255; for example
        // 127.42.0.7.
        HOST = "127." + (1 + r.nextInt(254)) + "." + r.nextInt(256) + "." + (1 + r.nextInt(254));
        // PORT is drawn from 20001 to 50000.
        PORT = 20000 + 1 + r.nextInt(30000);
        System.setProperty("master.server", HOST + ":" + PORT);
    }

    protected MainApp app;
    /**
     * tcps is the backend's live handler map; savedTcps is the copy taken at the start of the
     * test.
     */
    private Map<Object, Object> tcps, savedTcps;

    /** Fresh stand-in state (seed.json); also stops a stand-in that another Robolectric sandbox started. */
    protected static void restartBackend() throws Exception {
        // The stop action lives in the system properties, the one map that every sandbox class
        // loader shares, so a Backend loaded by another sandbox can be stopped from here.
        Runnable stop = (Runnable) System.getProperties().get(STOP);
        if (stop != null) stop.run();
        // Up to 51 attempts 100 ms apart, about 5 s, before the BindException is rethrown.
        for (int i = 0; ; i++) {
            try {
                Backend.start(HOST, PORT);
                break;
            } catch (java.net.BindException e) { // the old listener may still be closing
                Backend.stop();
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
        System.getProperties().put(STOP, (Runnable) Backend::stop);
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUpApp() throws Exception {
        // Closes the previous test's link first, so no old connection reaches the restarted
        // backend.
        closeTcp();
        restartBackend();
        tcps = (Map<Object, Object>) get(Backend.class, "tcps"); // a test may swap TCP handlers (Backend.tcp)
        // Copied before the test runs so tearDownApp can undo any handler swaps.
        savedTcps = new HashMap<Object, Object>(tcps);
        app = MainApp.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replaced before init, so no user object from an earlier test stays in the static fields.
        AccountManager.user = new UserInfo();
        AccountManager.conf = new UserConfInfo();
        AccountManager.getInstance().init(app);
        set(RequestClient.class, "mClient", new AsyncHttpClient());
        RequestClient.setTimeout(30000); // the first screens of a JVM can take longer than loopj's 10 s
        set(RequestClient.class, "ctx", null);
        set(DbUtil.class, "daoSession", null);
        set(DbUtil.class, "cacheService", null);
        set(AppSQLite.class, "instantiation", null);
        set(EventBus.class, "defaultInstance", null);
        set(AppUtil.class, "lastClickTime", 0L);
        set(AppUtil.class, "toast", null);
        ((Map<?, ?>) get(OrderManager.getInstance(), "unconfirmedOrder")).clear();
        set(OrderManager.getInstance(), "lastMd5", "");
        ((Collection<?>) get(BCDispatch.getInstance(), "m_targets")).clear();
        MessageProtocol.longitude = MessageProtocol.latitude = 0;
        MessageProtocol.city = "";
        MessageProtocol.haveSendPullInfo = false;
    }

    @After
    public void tearDownApp() throws Exception {
        // Waits at most 30 s for ClientManage's threads to end, so closeTcp does not race a
        // reconnect that is still in progress.
        for (long end = System.nanoTime() + 30000000000L; connecting() && System.nanoTime() < end; ) Thread.sleep(10);
        closeTcp();
        if (tcps != null) synchronized (Backend.LOCK) {
            tcps.clear();
            tcps.putAll(savedTcps);
        }
    }

    private static void closeTcp() throws Exception {
        // replies still on their way to this test's handlers must not land in the next test: let them post
        // now, before the main looper is cleared for the next test
        ExecutorService requests = (ExecutorService) get(get(RequestClient.class, "mClient"), "threadPool");
        // shutdownNow interrupts running requests, and awaitTermination then waits up to 30 s for
        // their threads to finish.
        requests.shutdownNow();
        requests.awaitTermination(30, TimeUnit.SECONDS);
        if (ClientManage.instance != null) ClientManage.instance.onExit();
        CTcpManage.getInstance().stop();
    }

    /** A thread of ClientManage's is (re)connecting: one that outlived its test would join the next test's link. */
    private static boolean connecting() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Nested and anonymous classes of ClientManage have binary names that start with
            // ClientManage$, so this matches any Thread subclass declared inside it.
            if (t.getClass().getName().startsWith(ClientManage.class.getName() + "$")) return true;
        }
        return false;
    }

    /** The app's TCP link is up. */
    protected static boolean online() {
        try {
            // Any reflection error, or a null status that fails to unbox, counts as offline.
            return ClientManage.instance != null && (Boolean) get(ClientManage.instance, "mCurConnectStatu");
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the TCP link as login does and waits until it is up. */
    protected static void connectTcp() {
        ClientManage.getInstance().init();
        // Fails the test if the link is not up within 30 s.
        assertTrue("tcp", idleUntil(AppTestBase::online, 30000));
    }

    /** Waits until the TCP link is up with no request in flight, as a user's next step would find it. */
    protected static void linkSettled() {
        assertTrue("tcp settled", idleUntil(() -> {
            try {
                return !connecting() && online() && ((CTimeModal) get(ClientManage.instance, "mTimeModel")).getMessageSize() == 0;
            } catch (Exception e) {
                return false;
            }
        }, 30000));
    }

    /** Runs the paused main looper until cond holds or millis pass; returns cond's last value. */
    protected static boolean idleUntil(BooleanSupplier cond, long millis) {
        // cond is checked at least once, even when millis is 0; an interrupt ends the wait with
        // false.
        long end = System.nanoTime() + millis * 1000000L;
        while (true) {
            // Runs the tasks already due on the paused main looper before each check, so callbacks
            // posted there can change cond.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Logs the master in as PasswordLoginActivity does (LoginBizImpl, saveUserInfo, message table, indexes). */
    protected UserInfo login(String phone, String pw) {
        final String[] reply = new String[1];
        new LoginBizImpl().pwdLogin(phone, pw, new LoginBiz.PwdLoginCallback() {
            public void onPwdLoginSuccess(String content) {
                reply[0] = content;
            }

            public void onPwdLoginFail(String content) {
                // A failure becomes ret -1, so the assertEquals below fails with the reply text as
                // its message.
                reply[0] = "{\"ret\":-1}";
            }
        });
        assertTrue("login reply", idleUntil(() -> reply[0] != null, 30000));
        UserInfo info = new Gson().fromJson(reply[0], UserInfo.class);
        assertEquals(reply[0], 0, info.ret);
        AccountManager.getInstance().saveUserInfo(info);
        // Creates the master's message table, named msmq plus the mstid, for example msmq1001.
        AppSQLite.getInstantiation(app).create("msmq" + info.data.mstid);
        MessageProtocol.initReqsIndex();
        return info;
    }

    /** The next activity the given one started (null if none). */
    protected static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Field of an object, or static field of a Class. */
    protected static Object get(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones; for
        // a static field the object passed to get is ignored.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    protected static void set(Object o, String name, Object v) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }
}
