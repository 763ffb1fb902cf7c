/*
 * Runs the app's launcher activity under Robolectric against a running backend and follows each
 * in-app activity it starts until none starts for 3 s. It then prints the last screen's class, its
 * visible texts and the latest toast, and saves a PNG of the screen. When start.login is set, a
 * password login runs first, and its user is saved only when the reply's ret is 0.
 */
package com.jalrarex.master;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrarex.master.account.UserInfo;
import com.jalrarex.master.account.biz.LoginBiz;
import com.jalrarex.master.account.biz.LoginBizImpl;
import com.jalrarex.master.base.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Properties;

/**
 * Starts the app as a user does: the manifest's launcher activity under Robolectric, talking to the running
 * backend stand-in named by -Dmaster.server=host:port; follows the screens it opens and reports the one it
 * reached (activity, visible texts, a picture target/start-screen.png). -Dstart.login=phone:password starts with that
 * master's login saved. Not a test of the suite: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty("master.server") == null) throw new IllegalStateException("-Dmaster.server=host:port missing");
        Application app = RuntimeEnvironment.getApplication();
        String login = System.getProperty("start.login"); // phone:password, saved first as an earlier session would have
        if (login != null) {
            final String[] reply = new String[1];
            new LoginBizImpl().pwdLogin(login.split(":")[0], login.split(":")[1], new LoginBiz.PwdLoginCallback() {
                public void onPwdLoginSuccess(String content) {
                    reply[0] = content;
                }

                public void onPwdLoginFail(String content) {
                    reply[0] = "{\"ret\":-1}";
                }
            });
            // Waits with no time limit, pumping the main looper where the login callback is
            // delivered.
            while (reply[0] == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("login: " + reply[0]);
            UserInfo info = new Gson().fromJson(reply[0], UserInfo.class);
            // A failed login is only printed, and the app then starts logged out.
            if (info.ret == 0) AccountManager.getInstance().saveUserInfo(info);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // quiet grows by 100 each round and is reset when a screen starts, so the loop ends after
        // 30 rounds, about 3 s, with no new in-app screen.
        for (long quiet = 0; quiet < 3000; quiet += 100) { // until no new screen for 3 s
            if (intent != null) {
                // setup() takes each followed activity through creation to a visible, resumed
                // state with that same intent.
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                System.out.println("started " + intent.getComponent().getClassName());
                quiet = 0;
            }
            // Advances the looper's clock 100 ms so timers fire, and the real sleep gives network
            // threads time to reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Only the newest screen's started intents are read; earlier screens are no longer
            // checked.
            intent = shadowOf(screen).getNextStartedActivity();
            // Intents with no component or for another package are printed but not followed.
            if (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(app.getPackageName()))) {
                System.out.println("asked for " + intent);
                intent = null;
            }
        }
        System.out.println("screen: " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : ""));
        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("texts:" + texts);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        try {
            // Any error while drawing or saving prints only "no picture", so the text report still
            // stands.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            Properties build = new Properties(); // the build dir: where the packaged resources are
            // The android_resource_apk entry points at the packaged resources, and the PNG is
            // written beside them.
            build.load(StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties"));
            File png = new File(new File(build.getProperty("android_resource_apk")).getParentFile(), "start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        } catch (Throwable e) {
            System.out.println("no picture: " + e);
        }
    }

    private static void collect(View v, StringBuilder out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return; // hidden or off screen (other pages)
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field reports its hint instead, so input boxes still show what they ask
            // for.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.append(" [").append(s).append(']');
        }
        if (v instanceof ViewGroup) {
            // Children are visited depth first, in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
