/*
 * Drives UiSplash, a console whose text field takes semicolon-separated commands that run when its
 * button is tapped, and checks the effects on AccountManager and the Backend store. run writes the
 * command and taps the button. toast waits for an exact text and then resets, so a later wait
 * cannot match an earlier toast. Commands with too few parts must do nothing, and the other
 * buttons clear the field, restore it or finish the screen.
 */
package com.jalrarex.master.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Debug console UiSplash: commands typed as "cmd;arg;..." against the stand-in. */
public class ConsoleTest extends AppTestBase {

    private UiSplash console;

    private void run(String cmd) {
        ((EditText) console.findViewById(R.id.editText1)).setText(cmd);
        console.findViewById(R.id.button).performClick();
    }

    private void toast(String want) {
        assertTrue(want, idleUntil(() -> want.equals(ShadowToast.getTextOfLatestToast()), 30000));
        // Resetting means the next wait for the same text only passes on a new toast.
        ShadowToast.reset();
    }

    @Test
    public void loginRegisterAndCalls() {
        console = Robolectric.buildActivity(UiSplash.class).setup().get();
        // A wrong password for the seeded account gives server_error and leaves the app logged
        // out.
        run("login;13800138001;bad");
        toast(console.getString(R.string.server_error));
        assertFalse(AccountManager.getInstance().getLoginStatus());
        run("login;13800138001;123456");
        assertTrue(idleUntil(() -> AccountManager.getInstance().getLoginStatus(), 30000));
        assertEquals("1001", AccountManager.getInstance().getUser().data.mstid);
        // setpro with three arguments changes the nick that Backend stores for 1001.
        run("setpro;老张;1;十年空调维修");
        toast("成功");
        assertEquals("老张", Backend.store().master("1001").nick);
        run("getsp;1");
        toast("成功");

        // register with only a phone asks for a code. The longer form adds the password and the
        // recorded code, and ends logged in as the new phone.
        run("register;13700137000");
        assertTrue(idleUntil(() -> Backend.lastSmsCode("13700137000") != null, 30000));
        run("register;13700137000;654321;" + Backend.lastSmsCode("13700137000"));
        assertTrue(idleUntil(() -> "13700137000".equals(AccountManager.getInstance().getUser().data.phone), 30000));
    }

    @Test
    public void tooFewPartsDoNothingClearRestoreAndFinish() {
        console = Robolectric.buildActivity(UiSplash.class).setup().get();
        // Each of these commands has one part too few, so nothing is sent: no toast after 500 ms
        // and still logged out.
        run("login;13800138001");
        run("register");
        run("setpro;a;b");
        idleUntil(() -> false, 500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(AccountManager.getInstance().getLoginStatus());
        EditText field = (EditText) console.findViewById(R.id.editText1);
        field.setText("prob");
        // button2 empties the field and button3 puts back the text that was cleared.
        console.findViewById(R.id.button2).performClick();
        assertEquals("", field.getText().toString());
        console.findViewById(R.id.button3).performClick();
        assertEquals("prob", field.getText().toString());
        run("finish");
        assertTrue(console.isFinishing());
    }
}
