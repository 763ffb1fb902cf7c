/*
 * Runs the message flow end to end under Robolectric. Logging in by SMS code through the Backend
 * puts the welcome message into the app's shared message list. The home screen's message tab then
 * shows that message with its time and unread dot, and the master-message list shows it as a row.
 * A later start reloads the stored messages into the emptied list. A second test walks from the
 * nearby-shop list into a shop's detail, its picture browsers and its call popup. Every wait goes
 * through AppTestBase's idleUntil with a 30000 ms limit, and the test asserts that the wait
 * succeeded.
 */
package com.jalrarex.master.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.account.LoginActivity;
import com.jalrarex.master.main.HomeActivity;
import com.jalrarex.master.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;

import backend.Backend;

/** The message tab and list: the login welcome message, its time and new dot, the list, the restart. */
public class MessageTest extends AppTestBase {

    /**
     * The exact body the welcome message must carry. It is compared with equals on the tab and in
     * the list row, so any change of wording in the app breaks both checks.
     */
    private static final String WELCOME = "嗨，亲爱的小帮手，终于等到你！小帮手们要记得早日完成认证升级，开启赚钱模式！";

    /**
     * Reads a TextView's text by id. It throws if the id is missing from the activity or names a
     * view that is not a TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Index 1 of getCompoundDrawables is the top drawable (the order is left, top, right, bottom).
     * Its creating resource id tells the new-message icon from the plain one.
     */
    private static int topIcon(HomeActivity h) {
        RadioButton rb = (RadioButton) h.findViewById(R.id.rb_message);
        return shadowOf(rb.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    /**
     * True only for a BitmapDrawable that holds a decoded bitmap. A null drawable, a shape or a
     * colour all count as not loaded.
     */
    private static boolean bitmap(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
    }

    @Test
    public void loginMessageOnTabInListAndAfterRestart() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_phont_email_et)).setText("13800138001");
        // Asking for a code makes the Backend record one for this number. Half a second of looper
        // time lets the click's work post before the polling starts.
        login.findViewById(R.id.get_login_code).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The login uses whatever code the Backend issued, so the test never needs to know it in
        // advance.
        assertTrue(idleUntil(() -> Backend.lastSmsCode("13800138001") != null, 30000));
        ((TextView) login.findViewById(R.id.login_et_code)).setText(Backend.lastSmsCode("13800138001"));
        login.findViewById(R.id.login_btn).performClick();
        // Login counts as finished once the shared message list holds at least the welcome
        // message.
        assertTrue(idleUntil(() -> !app.getMessageList().isEmpty(), 30000));

        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        h.findViewById(R.id.rb_message).performClick();
        // The tab's views can still be null right after the click, so the condition checks for
        // null before it reads the text.
        assertTrue(idleUntil(() -> h.findViewById(R.id.tv_assist_body) != null
                && WELCOME.equals(text(h, R.id.tv_assist_body)), 30000));
        // A message from today shows only two-digit hours and minutes. The actual text is the
        // failure message.
        assertTrue(text(h, R.id.tv_message_time), text(h, R.id.tv_message_time).matches("\\d\\d:\\d\\d"));
        // While the message is unread, both the dot and the new-message tab icon are shown.
        assertEquals(View.VISIBLE, h.findViewById(R.id.v_circle).getVisibility());
        assertEquals(R.drawable.message_selector_new, topIcon(h));

        // Opening the master list marks the messages read, so the tab icon drops to
        // message_selector before the list activity is even built.
        h.findViewById(R.id.rl_master).performClick();
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals(MasterMessageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(R.drawable.message_selector, topIcon(h));
        MasterMessageActivity list = Robolectric.buildActivity(MasterMessageActivity.class, i).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.lv_message_list);
        // Only the welcome message exists at this point.
        assertEquals(1, lv.getAdapter().getCount());
        View title = list.findViewById(R.id.rtl_message_title); // the rows show under the title
        // Waiting for a child row forces a layout pass, so the heights compared below are real
        // measured values.
        assertTrue(idleUntil(() -> lv.getChildCount() > 0, 30000));
        assertEquals(list.getResources().getDimensionPixelSize(R.dimen.title_layout_height), title.getHeight());
        // The list must have height and must start at or below the title bar's bottom edge, so no
        // row is hidden under the title.
        assertTrue(lv.getHeight() > 0 && lv.getTop() >= title.getBottom());
        // The row is built fresh from the adapter with no recycled view, so its texts come
        // straight from the message data.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("欢迎加入", ((TextView) row.findViewById(R.id.tv_title_text)).getText().toString());
        assertEquals(WELCOME, ((TextView) row.findViewById(R.id.tv_message_body)).getText().toString());

        // an older message shows its date; the next start restores both from msmq1001, newest first
        MasterMessageInfo old = new MasterMessageInfo();
        old.title = "认证成功";
        old.body = "您的认证已通过";
        // time is in seconds: the parsed local time in milliseconds divided by 1000.
        old.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2023-11-14 12:00").getTime() / 1000;
        app.addMessageList(1, Collections.singletonList(old));
        // Clearing right after adding empties the in-memory list. After MainActivity starts, a
        // size of two can only come from what was reloaded.
        app.clearMessageList();
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of main-looper time lets the start's reload finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, app.getMessageList().size());
        // The message added last comes before the welcome message.
        assertEquals("认证成功", app.getMessageList().get(0).title);
        // The controller is kept so the screen can be destroyed at the end and the receiver count
        // checked.
        org.robolectric.android.controller.ActivityController<HomeActivity> c2 = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity h2 = c2.get();
        h2.findViewById(R.id.rb_message).performClick();
        // A message from an earlier day shows a two-digit year/month/day date instead of HH:mm.
        // The tab shows the first list entry.
        assertTrue(idleUntil(() -> h2.findViewById(R.id.tv_message_time) != null
                && "23/11/14".equals(text(h2, R.id.tv_message_time)), 30000));
        assertEquals("您的认证已通过", text(h2, R.id.tv_assist_body));
        // The earlier opening of the list still counts as read after the restart, so the dot stays
        // hidden.
        assertEquals(View.INVISIBLE, h2.findViewById(R.id.v_circle).getVisibility());
        // Counting just before destroy means a drop of exactly one can only come from this
        // screen's tab.
        long tabs = messageReceivers();
        c2.destroy(); // the closed home screen's message tab no longer listens
        assertEquals(tabs - 1, messageReceivers());
    }

    /**
     * Counts the app's registered receivers whose filter has action "2001", the action the message
     * tab registers for.
     */
    private long messageReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction("2001")).count();
    }

    @Test
    public void nearbyShopDetailPictureAndCall() {
        Act_LookNear near = Robolectric.buildActivity(Act_LookNear.class).setup().get();
        ListView lv = (ListView) near.findViewById(R.id.list_near);
        // Thirteen shops, not counting the header and footer rows.
        assertEquals(13, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
        // Item positions include the headers, so adding the header count selects the second shop
        // (index 1).
        lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 1);
        Intent i = shadowOf(near).getNextStartedActivity();
        Act_LookNear_Detail d = Robolectric.buildActivity(Act_LookNear_Detail.class, i).setup().get();
        assertEquals("佛山南海乐安店", text(d, R.id.tv_name));
        assertEquals("13800000002", text(d, R.id.tv_phone));
        d.findViewById(R.id.iv_icon).performClick();
        Intent pic = shadowOf(d).getNextStartedActivity();
        assertEquals(com.jalrarex.master.base.activity.ImageBrowserActivity.class.getName(), pic.getComponent().getClassName());
        assertEquals("drawable://" + R.drawable.img_qiyequan_120touxiang, pic.getStringExtra("url"));
        // Once invalid data is disallowed, decoding a non-bitmap resource yields no bitmap. The
        // wait below then passes only if the browser really decodes an image.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: an XML shape is no bitmap
        ImageView iv = Robolectric.buildActivity(com.jalrarex.master.base.activity.ImageBrowserActivity.class, pic).setup().get().findViewById(R.id.drag_image_iv);
        assertTrue(idleUntil(() -> bitmap(iv), 30000));
        // Even a gallery whose only url is empty must produce exactly one page that shows a
        // bitmap.
        ViewGroup vp = Robolectric.buildActivity(com.jalrarex.master.base.activity.ImageArrayBrowserActivity.class, new Intent()
                .putExtra("urls", new String[] {""})).setup().get().findViewById(R.id.image_array_vp); // an empty gallery page
        assertTrue(idleUntil(() -> vp.getChildCount() == 1 && bitmap((ImageView) vp.getChildAt(0)), 30000));
        d.findViewById(R.id.relative_call_phone).performClick();
        // The call popup repeats the shop's mobile number, and its call button starts ACTION_CALL
        // with a tel: uri.
        android.widget.PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertEquals("13800000002", ((TextView) pop.getContentView().findViewById(R.id.tv_phone)).getText().toString());
        pop.getContentView().findViewById(R.id.tv_call).performClick();
        Intent call = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());
        // Header count plus 3 selects the fourth shop (index 3). Its name, landline and mobile
        // must differ from the second shop's.
        lv.performItemClick(null, lv.getHeaderViewsCount() + 3, 3); // each store has its own numbers
        Act_LookNear_Detail d3 = Robolectric.buildActivity(Act_LookNear_Detail.class, shadowOf(near).getNextStartedActivity()).setup().get();
        assertEquals("佛山顺德伦教店", text(d3, R.id.tv_name));
        assertEquals("0000-0000004", text(d3, R.id.tv_call));
        assertEquals("13800000004", text(d3, R.id.tv_phone));
    }
}
