/*
 * Shared Robolectric helpers for the account tests: they build and set up activities, write field
 * text, click views, wait for toasts and SMS codes, and follow activity starts recorded by the
 * application's shadow. started keeps its own queue of drained intents across calls, so a start
 * drained while looking for one screen can still be found later. codeLogin chains these helpers
 * into the whole code login, from the launcher to the home screen.
 */
package com.jalrarex.master.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.main.HomeActivity;
import com.jalrarex.master.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** Screen helpers of the account tests: open, type, click, follow started screens, toasts, SMS codes. */
abstract class AccountTestBase extends AppTestBase {

    static <T extends Activity> T open(Class<T> c) {
        // setup runs create, start and resume, so the returned screen is ready to receive input.
        return Robolectric.buildActivity(c).setup().get();
    }

    /**
     * Intents taken from the shadow but not yet matched, oldest first. They belong to one test
     * instance, so nothing carries over between tests.
     */
    private final List<Intent> startedIntents = new ArrayList<Intent>();

    /** Waits for the next start of screen c; earlier starts of other screens are passed over. */
    Intent started(Class<?> c) {
        final Intent[] found = new Intent[1];
        assertTrue(c.getSimpleName() + " started", idleUntil(() -> {
            List<Intent> fresh = new ArrayList<Intent>(); // Robolectric hands them out newest first
            // getNextStartedActivity hands back the newest start first, so inserting each one at
            // index 0 restores the order in which they were started.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) fresh.add(0, i);
            startedIntents.addAll(fresh);
            // Intents ahead of the match are consumed and dropped. An intent without a component,
            // such as an action-only start, never matches.
            while (found[0] == null && !startedIntents.isEmpty()) {
                Intent i = startedIntents.remove(0);
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found[0] = i;
            }
            return found[0] != null;
        }, 30000));
        return found[0];
    }

    /** Opens the screen c that was just started, with the intent it was started with. */
    <T extends Activity> T go(Class<T> c) {
        return Robolectric.buildActivity(c, started(c)).setup().get();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so this fails on a view that
        // has none.
        assertTrue(a.findViewById(id).performClick());
    }

    void toast(int res) {
        String want = app.getString(res);
        // Polls for up to 30 s, because the toast may depend on a server reply that arrives later.
        assertTrue(want, idleUntil(() -> want.equals(ShadowToast.getTextOfLatestToast()), 30000));
    }

    /** The code the stand-in "sent" after a get-code tap (the screens send it 500 ms later). */
    static String smsCode(String phone) {
        // Advances the main looper 500 ms first so the delayed send runs, then polls Backend until
        // a code for this phone exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("SMS to " + phone, idleUntil(() -> Backend.lastSmsCode(phone) != null, 30000));
        return Backend.lastSmsCode(phone);
    }

    static String wrong(String code) {
        // Returns a code that always differs from the given one: "1111" unless the real code is
        // "1111", in which case it returns "2222".
        return code.equals("1111") ? "2222" : "1111";
    }

    /** The code login as the user does it from the launcher: phone, get code, the printed code, log in; returns the login screen. */
    LoginActivity codeLogin(String phone) {
        open(MainActivity.class);
        // MainActivity routes after one second, so idling that long lets go find the LoginActivity
        // it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LoginActivity login = go(LoginActivity.class);
        type(login, R.id.login_phont_email_et, phone);
        click(login, R.id.get_login_code);
        type(login, R.id.login_et_code, smsCode(phone));
        click(login, R.id.login_btn);
        // Waiting for HomeActivity to start is what marks the login as successful.
        started(HomeActivity.class);
        return login;
    }

    static void assertUser(String mstid) {
        assertTrue(com.jalrarex.master.base.AccountManager.getInstance().getLoginStatus());
        // Checks both the login flag and that the signed-in user is the expected master.
        assertEquals(mstid, com.jalrarex.master.base.AccountManager.getInstance().getUser().data.mstid);
    }
}
