/*
 * Each test drives the real account screens against the seeded Backend and then checks three
 * places: what the screens show or start, what the app saved (preferences, AccountManager, the
 * msmq message table) and what the backend store now holds. Waits go through idleUntil because
 * replies arrive on the paused main looper. The seeded masters are 1001, with phone 13800138001
 * and password 123456, and 1002, with phone 13800138002.
 */
package com.jalrarex.master.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.jalrarex.master.account.authent.MoreSettingActivity;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.AppSQLite;
import com.jalrarex.master.base.MainApp;
import com.jalrarex.master.main.HomeActivity;
import com.jalrarex.master.main.MainActivity;
import com.jalrarex.master.payment.PurseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import base.Base;
import backend.Backend;

/** The account jobs, each through the first commit's screens against the backend stand-in. */
public class AccountJobsTest extends AccountTestBase {

    /** The SMS code logs in and leaves the saved user, the message table with the welcome, the TCP session. */
    @Test
    public void smsCodeLogin() {
        LoginActivity login = codeLogin("13800138002");
        assertUser("1002");
        assertTrue(login.isFinishing());
        // The last phone used is kept under the preference key phont.
        assertEquals("13800138002", AppUtil.getString(app, "phont", ""));
        assertEquals("欢迎加入", MainApp.getInstance().getMessageList().get(0).title);
        Cursor c = AppSQLite.getInstantiation(app).getFileSet("msmq1002");
        assertTrue(c.moveToFirst());
        assertEquals("欢迎加入", c.getString(c.getColumnIndex("title")));
        // The flag key joins FIRST_LOGIN, an underscore and the mstid, so each master on the
        // device has a flag of its own.
        assertEquals("true", AppUtil.getString(app, LoginActivity.FIRST_LOGIN + "_1002", ""));
        // no password yet: the password screen is offered on top of the home tabs
        assertTrue(started(PasswordSettingActivity.class).getBooleanExtra(PasswordSettingActivity.EXTRA_TYPE_IS_FIRST, false));
        // Polls Backend.notify for 1002 and message type t_sns_msg until it returns more than 0,
        // pumping the looper for up to 30 s.
        assertTrue(idleUntil(() -> Backend.notify("1002", Base.gybs_notify_type.t_sns_msg) > 0, 30000));
        assertFalse(open(HomeActivity.class).isFinishing());
    }

    /** Register with the printed code, log out, log in with the password. */
    @Test
    public void registerThenPasswordLogin() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.tv_login_regedit);
        RegisterActivity reg = go(RegisterActivity.class);
        type(reg, R.id.register_et_phont, "13912345678");
        click(reg, R.id.get_register_code);
        // Types the code the backend issued for this phone after get_register_code.
        type(reg, R.id.register_et_code, smsCode("13912345678"));
        type(reg, R.id.register_pwd_et, "abc123");
        click(reg, R.id.register_btn);
        started(HomeActivity.class);
        // The new master's id is read from the saved user, because the backend assigns it.
        String mstid = AccountManager.getInstance().getUser().data.mstid;
        assertEquals("13912345678", Backend.store().master(mstid).phone);
        assertEquals("欢迎加入", MainApp.getInstance().getMessageList().get(0).title);
        assertEquals("true", AppUtil.getString(app, LoginActivity.FIRST_LOGIN + "_" + mstid, "")); // no second welcome later
        assertNull(AppUtil.getString(app, "password", null)); // no password kept on the device

        linkSettled(); // the link that registering opened answers before the logout
        AccountManager.getInstance().setLogout();
        // login, the LoginActivity opened before registering, is reused for its password-login
        // link.
        click(login, R.id.tv_login_pwd_login);
        PasswordLoginActivity pwd = go(PasswordLoginActivity.class);
        // After logout the password screen opens with the last phone already filled in.
        assertEquals("13912345678", text(pwd, R.id.pwd_login_phone_et));
        type(pwd, R.id.pwd_login_pwd_et, "abc123");
        click(pwd, R.id.pwd_login_login_btn);
        started(HomeActivity.class);
        assertUser(mstid);
        assertTrue(login.isFinishing());
        assertNull(AppUtil.getString(app, "password", null));
    }

    /** Phone and code, a new password, then logged in with it. */
    @Test
    public void forgottenPasswordReset() {
        click(open(LoginActivity.class), R.id.tv_login_forget_pwd);
        RetrievePasswordActivity r = go(RetrievePasswordActivity.class);
        type(r, R.id.reset_phont_email_et, "13800138001");
        click(r, R.id.get_reset_code);
        String code = smsCode("13800138001");
        // A wrong code gets code_error and keeps the user on this screen; the right code then
        // moves on.
        type(r, R.id.reset_code, wrong(code));
        click(r, R.id.reset_btn);
        toast(R.string.code_error);
        type(r, R.id.reset_code, code);
        click(r, R.id.reset_btn);
        ResetpwdActivity reset = go(ResetpwdActivity.class);
        // A five-character password is refused and the field is cleared; six characters are
        // accepted.
        type(reset, R.id.login_pwd_et, "12345");
        click(reset, R.id.reset_btn);
        assertEquals("", text(reset, R.id.login_pwd_et));
        type(reset, R.id.login_pwd_et, "newpw1");
        click(reset, R.id.reset_btn);
        started(HomeActivity.class);
        assertUser("1001");
        assertEquals("newpw1", Backend.store().master("1001").password);
        assertNotNull(AppSQLite.getInstantiation(app).getFileSet("msmq1001")); // messages have their table, as after the other logins
    }

    /** The settings' security row: change the password, then only the new one logs in. */
    @Test
    public void changePassword() {
        login("13800138001", "123456");
        click(open(SettingActivity.class), R.id.rl_setting_security);
        ChangePasswordActivity c = go(ChangePasswordActivity.class);
        // The confirm button starts disabled while the fields are empty.
        assertFalse(c.findViewById(R.id.title_tv_right).isEnabled());
        // The checks run in this order: an original of 5 characters gives input_reset_pwd; a valid
        // original with different new and verify texts gives pwd_verify; matching new passwords
        // with a wrong original give oldpw_error; only after all three does the change succeed.
        type(c, R.id.et_original_pwd, "12345");
        type(c, R.id.et_new_pwd, "abcdef");
        type(c, R.id.et_verify_pwd, "abcdeg");
        click(c, R.id.title_tv_right);
        toast(R.string.input_reset_pwd);
        type(c, R.id.et_original_pwd, "654321");
        click(c, R.id.title_tv_right);
        toast(R.string.pwd_verify);
        type(c, R.id.et_verify_pwd, "abcdef");
        click(c, R.id.title_tv_right);
        toast(R.string.oldpw_error);
        type(c, R.id.et_original_pwd, "123456");
        click(c, R.id.title_tv_right);
        toast(R.string.alter_pwd_succeed);
        assertTrue(c.isFinishing());

        AccountManager.getInstance().setLogout();
        PasswordLoginActivity pwd = open(PasswordLoginActivity.class);
        type(pwd, R.id.pwd_login_phone_et, "13800138001");
        type(pwd, R.id.pwd_login_pwd_et, "123456");
        click(pwd, R.id.pwd_login_login_btn);
        // The old password 123456 is now refused with account_error.
        toast(R.string.account_error);
        type(pwd, R.id.pwd_login_pwd_et, "abcdef");
        click(pwd, R.id.pwd_login_login_btn);
        started(HomeActivity.class);
        assertUser("1001");
    }

    /** The first-login password screen sets a password (6–12 chars); skipping with the box checked stops the reminder. */
    @Test
    public void firstPasswordSetOrSkipped() {
        codeLogin("13800138002");
        PasswordSettingActivity set = go(PasswordSettingActivity.class);
        assertEquals("跳过", set.getTopRightTextView().getText().toString());
        // abc12 is one character short of the 6-character minimum, so finish stays disabled.
        type(set, R.id.pwd_setting_pwd_et, "abc12");
        assertFalse(set.findViewById(R.id.pwd_setting_finish_btn).isEnabled());
        type(set, R.id.pwd_setting_pwd_et, "abc123");
        click(set, R.id.pwd_setting_finish_btn);
        // The screen finishes only after the backend replies, so the test polls for it.
        assertTrue(idleUntil(set::isFinishing, 30000));
        assertEquals("abc123", Backend.store().master("1002").password);
        assertNull(AppUtil.getString(app, "password", null));
        // REMIND_SHARED, read with false as its default, is still false, so setting a password
        // does not stop the reminder.
        assertEquals("false", AppUtil.getString(app, PasswordSettingActivity.REMIND_SHARED, "false"));

        // A second screen built directly with EXTRA_TYPE_IS_FIRST set tests skipping on its own,
        // apart from login.
        set = Robolectric.buildActivity(PasswordSettingActivity.class,
                new Intent(app, PasswordSettingActivity.class).putExtra(PasswordSettingActivity.EXTRA_TYPE_IS_FIRST, true)).setup().get();
        ((CheckBox) set.findViewById(R.id.pwd_setting_remind_check)).setChecked(true);
        // The top-right text, shown as 跳过, is the skip action.
        set.getTopRightTextView().performClick();
        assertTrue(set.isFinishing());
        assertEquals("true", AppUtil.getString(app, PasswordSettingActivity.REMIND_SHARED, "false"));
    }

    /** The personal tab of the home screen shows the master and opens its rows. */
    @Test
    public void personalTab() {
        login("13800138001", "123456");
        HomeActivity home = open(HomeActivity.class);
        home.findViewById(R.id.rb_personage).performClick();
        // The name arrives from an asynchronous profile load, so the test waits for it instead of
        // reading it at once.
        assertTrue(idleUntil(() -> "张师傅".equals(text(home, R.id.tv_change_name)), 30000));
        // tv_unlonig is hidden once the master is logged in.
        assertEquals(View.GONE, home.findViewById(R.id.tv_unlonig).getVisibility());
        click(home, R.id.tv_change_name);
        started(PersonageDataActivity.class);
        click(home, R.id.rl_personage_purse);
        started(PurseActivity.class);
        click(home, R.id.rl_personage_set1);
        started(SettingAcceptOrderActivity.class);
        click(home, R.id.rl_personage_set2);
        started(SettingActivity.class);
    }

    /** Personal data, and a city picked in CitySelect is saved by set_profile. */
    @Test
    public void personalDataCityChange() {
        login("13800138001", "123456");
        PersonageDataActivity p = open(PersonageDataActivity.class);
        assertEquals("张师傅", text(p, R.id.tv_personal_name));
        assertEquals("13800138001", text(p, R.id.tv_personal_phont));
        assertEquals("2010年01月", text(p, R.id.tv_personal_worktime));
        click(p, R.id.rl_personage_address);
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        ListView list = (ListView) pop.getContentView().findViewById(R.id.lv_city);
        list.getAdapter().getView(2, null, list).performClick(); // 广东省
        list.getAdapter().getView(0, null, list).performClick(); // its first city
        // Waits until the backend's city for 1001 is no longer 北京市 and equals the shown address,
        // which shows that set_profile reached the server.
        assertTrue(idleUntil(() -> !"北京市".equals(Backend.store().master("1001").city)
                && Backend.store().master("1001").city.equals(text(p, R.id.tv_personal_address)), 30000));
        // The saved user's city matches too, so the change is also kept on the device.
        assertEquals(text(p, R.id.tv_personal_address), AccountManager.getInstance().getUser().data.city);
    }

    /** Settings: H5 rows open their pages; logout returns to LoginActivity and the next start is logged out. */
    @Test
    public void settingsAndLogout() {
        login("13800138001", "123456");
        SettingActivity s = open(SettingActivity.class);
        click(s, R.id.rl_charging_standard);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // H5 rows leave the app with an ACTION_VIEW intent instead of opening an in-app screen.
        assertTrue(web.getDataString().endsWith("/h5/charging_standard.html"));
        click(s, R.id.btn_setting_exit);
        // Logout asks first; OK in the CustomDialog confirms it.
        CustomDialog.mLoadDialog.findViewById(R.id.ok).performClick();
        started(LoginActivity.class);
        assertTrue(s.isFinishing());
        assertFalse(AccountManager.getInstance().getLoginStatus());

        AccountManager.getInstance().init(app); // the next start reads what logout left
        open(MainActivity.class);
        // One second of looper time lets the work MainActivity posted for that time run, after
        // which it opens LoginActivity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        started(LoginActivity.class);
    }

    /** The switches start on and write message_voice / message_shock as they change. */
    @Test
    public void notificationSwitches() {
        SettingNotificationActivity n = open(SettingNotificationActivity.class);
        CheckBox voice = (CheckBox) n.findViewById(R.id.message_setting_voice_cb);
        assertTrue(voice.isChecked());
        voice.performClick();
        assertEquals("false", AppUtil.getString(app, "message_voice", ""));
        // Changing one switch writes both keys, so message_shock now holds true although it was
        // not touched.
        assertEquals("true", AppUtil.getString(app, "message_shock", ""));
        // A new screen reads the saved value, so the change survives reopening.
        assertFalse(((CheckBox) open(SettingNotificationActivity.class).findViewById(R.id.message_setting_voice_cb)).isChecked());
    }

    /**
     * More → About shows the version and asks the stand-in for the newest: none newer, then a published
     * 1.1 whose 更新 hands its download to the system, then no server; the accept-order screen opens and closes.
     */
    @Test
    public void moreAndAbout() throws Exception {
        click(open(MoreSettingActivity.class), R.id.rl_setting_about);
        SettingAboutAppActivity about = go(SettingAboutAppActivity.class);
        assertEquals("V" + AppUtil.getVersionName(app), text(about, R.id.argeement_version_name_tv));
        click(about, R.id.argeement_version_update_tv);
        // With nothing newer published, the check ends in update_noneed.
        toast(R.string.update_noneed);
        ((Backend.Command) ((java.util.Map<?, ?>) get(Backend.class, "commands")).get("version")).run(new String[] {"2", "1.1"});
        // The same button again, now answered with the newer version and a dialog.
        click(about, R.id.argeement_version_update_tv);
        assertTrue("update dialog", idleUntil(() -> CustomDialog.mLoadDialog != null, 30000));
        assertEquals("发现新版本V1.1", ((TextView) CustomDialog.mLoadDialog.findViewById(com.jalrarex.common.R.id.dialog_content)).getText().toString());
        CustomDialog.mLoadDialog.findViewById(R.id.ok).performClick();
        Intent view = nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download URL points at this test's backend host and port.
        assertEquals("http://" + HOST + ":" + PORT + "/files/master_1.1.apk", view.getDataString());
        // With the backend stopped, the check fails with server_error; setUpApp restarts the
        // backend for the next test.
        Backend.stop();
        click(about, R.id.argeement_version_update_tv);
        toast(R.string.server_error);
        SettingAcceptOrderActivity accept = open(SettingAcceptOrderActivity.class);
        click(accept, R.id.title_iv_left);
        assertTrue(accept.isFinishing());
    }

    /** A session the stand-in ended answers 20008: logged out, PasswordLoginActivity opens. */
    @Test
    public void endedSessionLogsOut() {
        login("13800138001", "123456");
        // The backend ends 1001's session, and the click on the security row below is what runs
        // into the ended session.
        Backend.endSession("1001");
        click(open(SettingActivity.class), R.id.rl_setting_security);
        Intent i = started(PasswordLoginActivity.class);
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(AccountManager.getInstance().getLoginStatus());
        // Logout here clears the user object to an empty mstid rather than setting it to null.
        assertEquals("", AccountManager.getInstance().getUser().data.mstid);
    }
}
