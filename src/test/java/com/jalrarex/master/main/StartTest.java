/*
 * Covers start-up and the home screen: the launcher's one-second route to login or home, the
 * config fetch, the no-network dialog, tab switching and label colours, location upload at most
 * every five minutes, and the TCP link. On that link the app sends push info, pulls queued
 * messages when notified, and shows the account-status popup. Tests log in through
 * AppTestBase.login, and use Backend to read stored masters or to register TCP handlers and queue
 * notifications. Activity fields such as lastTimeStamp and mPopupWindow are read or set by
 * reflection.
 */
package com.jalrarex.master.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.account.LoginActivity;
import com.jalrarex.master.account.PersonageFragment;
import com.jalrarex.master.account.UserInfo;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.MessageProtocol;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.eventbus.HomeFinishEvent;
import com.jalrarex.master.message.MasterMessageInfo;
import com.jalrarex.master.message.MessageFragment;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.order.OrderFragment;
import com.jalrarex.master.shop.activity.ShopFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Backend;
import backend.Store;
import base.Base;
import message.Message;

/** Launch and route, home tabs and location upload, live TCP link and account-status popup. */
public class StartTest extends AppTestBase {

    /** Starts the launcher and returns the screen it opened after its one second. */
    private String launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is started before the one-second delay has passed.
        assertNull(nextStarted(a));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the delay the launcher has started exactly one screen and finished itself.
        assertTrue(a.isFinishing());
        return nextStarted(a).getComponent().getClassName();
    }

    @Test
    public void loggedOutLaunchOpensLoginAndFetchesConfig() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch());
        for (int i = 0; i < 20; i++) { // the reply waits for the paused looper: garbage collection must not drop it
            System.gc();
            Thread.sleep(50);
        }
        String created = Backend.store().conf.get("create_time").getAsString();
        // The create_time stored in Backend's config has to end up in AccountManager's config
        // info.
        assertTrue(idleUntil(() -> created.equals(AccountManager.getInstance().getConfInfo().create_time), 30000));
    }

    @Test
    public void savedLoginOpensHomeWithCachedMessages() {
        login("13800138001", "123456");
        MasterMessageInfo m = new MasterMessageInfo();
        m.title = "认证成功";
        m.time = 1700000000L;
        // The message is added and then cleared from memory. After launch it must be back, so it
        // comes from what was saved when it was added.
        app.addMessageList(1, Collections.singletonList(m));
        app.clearMessageList();
        AccountManager.user = new UserInfo(); // next start: the login comes back from the saved file and cookie
        AccountManager.getInstance().init(app);
        assertEquals(HomeActivity.class.getName(), launch());
        assertEquals("认证成功", app.getMessageList().get(0).title);
    }

    @Test
    public void noNetworkAsksToOpenSettings() {
        // With no active network, MainActivity shows the settings dialog instead of routing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("系统检测到没有网络，查看设置？", ((TextView) d.findViewById(R.id.dialog_content)).getText().toString());
        // OK starts the system settings screen and also dismisses the dialog.
        d.findViewById(R.id.ok).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted(a).getAction());
        assertFalse(d.isShowing());
    }

    @Test
    public void homeTabsSelectPagesAndColourLabels() {
        login("13800138001", "123456");
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HashSet<Class<?>> pages = new HashSet<Class<?>>();
        // All four pages are created as fragments when the home screen is set up.
        for (Fragment f : h.getFragmentManager().getFragments()) pages.add(f.getClass());
        assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(OrderFragment.class, ShopFragment.class,
                MessageFragment.class, PersonageFragment.class)), pages);
        ViewPager vp = h.findViewById(R.id.vp_content);
        // Tapping a radio button moves the pager, and moving the pager checks the matching button,
        // so the link works both ways.
        h.findViewById(R.id.rb_shop).performClick();
        assertEquals(1, vp.getCurrentItem());
        assertLabels(h, R.id.rb_shop);
        vp.setCurrentItem(2); // swipe
        assertTrue(((RadioButton) h.findViewById(R.id.rb_message)).isChecked());
        assertLabels(h, R.id.rb_message);
        // Posting HomeFinishEvent(true) on the default EventBus finishes the home screen.
        EventBus.getDefault().post(new HomeFinishEvent(true)); // logout
        assertTrue(h.isFinishing());
    }

    private static void assertLabels(HomeActivity h, int checked) {
        for (int id : new int[]{R.id.rb_rob, R.id.rb_shop, R.id.rb_message, R.id.rb_personage}) {
            // Only the checked label is orange; every other label is gray.
            int colour = h.getResources().getColor(id == checked ? R.color.color_orange : R.color.color_font_gray);
            assertEquals(colour, ((TextView) h.findViewById(id)).getCurrentTextColor());
        }
    }

    @Test
    public void locationUploadAtMostEveryFiveMinutes() throws Exception {
        login("13800138001", "123456");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The first fix is uploaded when the home screen starts. A non-zero lastTimeStamp marks
        // that the upload happened.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(116.4, 39.9));
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Store.Master m = Backend.store().master("1001");
        assertTrue(idleUntil(() -> lastUpload(h) > 0, 30000));
        assertEquals(39.9, m.latitude, 0);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(117.2, 39.1));
        h.checkPostCord();
        assertEquals(116.4, MessageProtocol.longitude, 0); // within 5 min: no new fix, no upload
        set(h, "lastTimeStamp", System.currentTimeMillis() / 1000 - 301);
        h.checkPostCord();
        assertTrue(idleUntil(() -> m.longitude == 117.2, 30000));
    }

    private static long lastUpload(HomeActivity h) {
        try {
            // Reads lastTimeStamp by reflection and wraps the checked exception, so the read can
            // run inside an idleUntil lambda.
            return (Long) get(h, "lastTimeStamp");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Location at(double lon, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void liveLinkSendsPushInfoAndPullsOnNotify() {
        // A CopyOnWriteArrayList lets the handler add entries while the test thread polls the
        // list.
        List<Object[]> infos = new CopyOnWriteArrayList<Object[]>();
        // Records the sender id from the head and the parsed body of each push-info message, and
        // answers with code 0.
        Backend.tcp(Base.gybs_cmd.cmd_push_info_inform, (head, body) -> {
            infos.add(new Object[]{head.getObj().getId(), Message.push_info_inform.parseFrom(body)});
            return new Backend.Rsp(0);
        });
        login("13800138001", "123456");
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(idleUntil(() -> !infos.isEmpty(), 30000));
        // The sender is master 1001; os 2 and pushid "10010" are the values the app reported.
        assertEquals(1001, infos.get(0)[0]);
        Message.push_info_inform info = (Message.push_info_inform) infos.get(0)[1];
        assertEquals(2, info.getOs());
        assertEquals("10010", info.getPushid());
        // The notification makes the app pull from the server, and the title arrives as the body
        // of the first list entry.
        assertEquals(1, Backend.notifyMaster("1001", Message.T_MST_CERTIFICATION_MSG.newBuilder()
                .setTitle("您已通过技师认证").setTimestamp(1700000000L).build()));
        assertTrue(idleUntil(() -> !app.getMessageList().isEmpty(), 30000));
        assertEquals("您已通过技师认证", app.getMessageList().get(0).body);
    }

    @Test
    public void accountStatusMessageShowsPopupWhoseOkLogsOut() throws Exception {
        login("13800138001", "123456");
        // Queued before the link exists. After init connects, the popup has to appear on whichever
        // BaseActivity screen is open.
        Backend.notifyMaster("1001", Message.T_SET_ACCOUNT_STATUS_MSG.newBuilder().setTitle("账号冻结")
                .setContent("您的账号已被冻结").build()); // waits for the pull that follows push-info
        ClientManage.getInstance().init();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get(); // a BaseActivity screen
        // The popup lives in BaseActivity's mPopupWindow and is read by reflection.
        Field f = BaseActivity.class.getDeclaredField("mPopupWindow");
        f.setAccessible(true);
        assertTrue(idleUntil(() -> popup(f, a) != null, 30000));
        View v = popup(f, a).getContentView();
        assertEquals("您的账号已被冻结", ((TextView) v.findViewById(R.id.dialog_content)).getText().toString());
        // The status message appears as a popup, not as a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // OK logs out and opens LoginActivity.
        v.findViewById(R.id.ok).performClick();
        assertFalse(AccountManager.getInstance().getLoginStatus());
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void messagesQueuedOfflineAllArriveAfterConnect() {
        login("13800138001", "123456");
        // Queues 21 messages before the connection exists. All of them must arrive, so pulling
        // goes on past the first answer.
        for (int i = 1; i <= 21; i++) { // more than one pull answer holds
            Backend.notifyMaster("1001", Message.T_MST_CERTIFICATION_MSG.newBuilder().setTitle("认证" + i).setTimestamp(1700000000L + i).build());
        }
        ClientManage.getInstance().init();
        assertTrue(idleUntil(() -> app.getMessageList().size() == 21, 30000));
    }

    private static PopupWindow popup(Field f, Activity a) {
        try {
            // Wraps the checked exception so the read can be used inside idleUntil lambdas.
            return (PopupWindow) f.get(a);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
