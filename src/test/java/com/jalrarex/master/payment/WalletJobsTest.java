/*
 * Tests the master's wallet screens against the backend's in-memory purse for master 1001. Each
 * test first logs in, connects the push channel and holds the purse, so it can both seed state
 * before opening a screen and check what the screens changed. Flows go balance → withdraw →
 * pay-password dialog, along with account binding, pay-password creation and reset, followed by
 * the rule tests. Screens are built one at a time: started() pulls each next intent from
 * Robolectric's queue and go() builds the screen it names. Popups, dialogs and toasts are polled
 * for with idleUntil, since they appear only after asynchronous replies.
 */
package com.jalrarex.master.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.account.authent.Act_Authent;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.RequestClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.Wallet;
import base.Base;
import pay.Pay;

/** The wallet screens, worked through against the stand-in (master 1001 starts with ¥300 cash, ¥20 帮呗), then their rules. */
public class WalletJobsTest extends AppTestBase {

    /**
     * One timeout in milliseconds, used both for polling and for the request client.
     */
    private static final int WAIT = 30000;
    /**
     * Indexed by digit value, so KEYS[7] is the seven key; the five key's id is named as it
     * stands.
     */
    private static final int[] KEYS = {R.id.pay_keyboard_zero, R.id.pay_keyboard_one, R.id.pay_keyboard_two,
            R.id.pay_keyboard_three, R.id.pay_keyboard_four, R.id.pay_keyboard_five, R.id.pay_keyboard_sex,
            R.id.pay_keyboard_seven, R.id.pay_keyboard_eight, R.id.pay_keyboard_nine};
    private static final String CARD = "6222021234567890", ALIPAY = "13800138001";
    private Wallet.Purse purse;
    private final List<Intent> startedIntents = new ArrayList<Intent>();

    @Before
    public void logInAndConnect() {
        // Raises the client timeout to match the polling wait, so slow replies are not dropped
        // before the test stops waiting.
        RequestClient.setTimeout(WAIT);
        boolean[] linked = new boolean[1];
        // The handler only flags that the push-info command arrived, which marks the TCP link as
        // up before any screen is opened.
        Backend.tcp(Base.gybs_cmd.cmd_push_info_inform, (head, body) -> {
            linked[0] = true;
            return new Backend.Rsp(0);
        });
        login("13800138001", "123456");
        com.jalrarex.master.net_manage.ClientManage.getInstance().init();
        assertTrue(idleUntil(() -> linked[0], WAIT));
        // The live purse object: changing its fields changes what the next request returns.
        purse = Wallet.of("1001");
    }

    /** The balance (cash + frozen) and 帮呗, help, the pay-password row; not authenticated: Act_Authent. */
    @Test
    public void walletShowsBalanceAndOpensItsRows() {
        // 1250 cents frozen plus 30000 cash gives 31250 cents, shown as ￥312.5.
        purse.frozen = 1250;
        PurseActivity p = open(PurseActivity.class, null);
        assertTrue(idleUntil(() -> "￥312.5".equals(text(p, R.id.tv_cash)), WAIT));
        assertEquals("￥20.0", text(p, R.id.tv_bb));
        click(p, R.id.rl_balance);
        Intent cash = started(CashActivity.class);
        // The cash screen receives both the total with frozen funds (312.5) and the withdrawable
        // cash alone (300).
        assertEquals(312.5f, cash.getFloatExtra("cashSum", 0), 0);
        assertEquals(300f, cash.getFloatExtra("cash", 0), 0);
        click(p, R.id.rl_purse_help);
        assertTrue(started(null).getDataString().endsWith("/h5/purse_help.html"));
        click(p, R.id.rl_pay_pwd);
        // With no pay password set, the row opens the screen in create mode.
        assertTrue(started(PayPassWordActivity.class).getBooleanExtra("isCreatePW", false));
        purse.paypw = "123456";
        click(p, R.id.rl_pay_pwd);
        assertFalse(started(PayPassWordActivity.class).getBooleanExtra("isCreatePW", true));
        // Once the auth state is saved as "1", both the pay-password row and the withdraw button
        // lead to Act_Authent.
        AccountManager.getInstance().saveAuthState("1");
        click(p, R.id.rl_pay_pwd);
        started(Act_Authent.class);
        CashActivity c = open(CashActivity.class, cash);
        assertEquals("￥300.0", text(c, R.id.tv_balance_apply));
        click(c, R.id.title_tv_right);
        started(Act_Authent.class);
    }

    /** Create the pay password (typed twice), then change it from the wallet (old, new, new). */
    @Test
    public void createThenChangePayPassword() {
        PayPassWordActivity a = open(PayPassWordActivity.class, new Intent().putExtra("isCreatePW", true));
        keys(a, "123456");
        // A different second entry is rejected, and entry restarts from the first password.
        keys(a, "123457");
        toast(app.getString(R.string.pw_error));
        keys(a, "123456");
        keys(a, "123456");
        toast(app.getString(R.string.create_paypw_succeed));
        assertTrue(a.isFinishing());
        assertEquals("123456", purse.paypw);

        PurseActivity p = open(PurseActivity.class, null);
        click(p, R.id.rl_pay_pwd);
        PayPassWordActivity c = go(PayPassWordActivity.class);
        // Change mode takes old, new, new; a wrong old password leaves the stored one as it was.
        for (String k : new String[]{"111111", "654321", "654321"}) keys(c, k);
        toast(app.getString(R.string.old_pw_error));
        assertEquals("123456", purse.paypw);
        for (String k : new String[]{"123456", "654321", "654321"}) keys(c, k);
        toast(app.getString(R.string.alter_pwd_succeed));
        assertEquals("654321", purse.paypw);
    }

    /** Wallet → balance → withdraw 50.00 to the Alipay account; minimum, cap, wrong pay password, success. */
    @Test
    public void withdrawToAChosenAccount() {
        purse.paypw = "123456";
        bind(Pay.t_trade_channel.trade_chnl_union_debit_pay, CARD);
        bind(Pay.t_trade_channel.trade_chnl_alipay, ALIPAY);
        PurseActivity p = open(PurseActivity.class, null);
        assertTrue(idleUntil(() -> "￥300.0".equals(text(p, R.id.tv_cash)), WAIT));
        click(p, R.id.rl_balance);
        CashActivity c = go(CashActivity.class);
        click(c, R.id.title_tv_right);
        ApplyDepositActivity a = go(ApplyDepositActivity.class);
        ListView lv = accounts(a, R.id.tv_account_name);
        // Position 1 is the second bound account, the Alipay one.
        lv.performItemClick(null, 1, 1);
        assertEquals(ALIPAY, text(a, R.id.tv_account_name));
        // 20.00 only keeps confirm disabled, with no toast; this is the case below the minimum.
        type(a, R.id.tv_max_money, "20.00");
        assertFalse(a.findViewById(R.id.but_confirm).isEnabled());
        // One cent over the 300.00 cash gives a toast and clears the field.
        type(a, R.id.tv_max_money, "300.01");
        toast("输入金额已超过可提现金额");
        assertEquals("", text(a, R.id.tv_max_money));
        type(a, R.id.tv_max_money, "50.00");
        click(a, R.id.but_confirm);
        // A wrong pay password gives a toast and leaves cash untouched at 30000 cents.
        keys(dialog(), "111111");
        toast("支付密码错误");
        assertEquals(30000, purse.cash);
        click(a, R.id.but_confirm);
        keys(dialog(), "123456");
        // 50.00 moves 5000 cents from cash to frozen, leaving 25000.
        assertTrue(idleUntil(() -> purse.frozen == 5000, WAIT));
        assertEquals(25000, purse.cash);
        // Each withdrawal record keeps the channel at index 1 and the account at index 2.
        assertEquals("4 " + ALIPAY, purse.withdrawals.get(0)[1] + " " + purse.withdrawals.get(0)[2]);
        assertTrue(idleUntil(() -> shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ok) != null, WAIT));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_ok).performClick();
        // Confirming the success popup finishes the whole wallet stack and starts a new wallet
        // screen.
        assertTrue(p.isFinishing() && c.isFinishing() && a.isFinishing());
        PurseActivity back = go(PurseActivity.class);
        // 250.00 cash plus 50.00 frozen still shows ￥300.0.
        assertTrue(idleUntil(() -> "￥300.0".equals(text(back, R.id.tv_cash)), WAIT)); // cash + frozen
        click(back, R.id.rl_balance);
        assertEquals(250f, started(CashActivity.class).getFloatExtra("cash", 0), 0);
    }

    /** Bind a bank card (checks in order) and an Alipay account from the withdrawal screen, list them, unbind one. */
    @Test
    @SuppressWarnings("unchecked")
    public void bindListAndUnbindAccounts() throws Exception {
        // Kept as a controller, so that pause().resume() can simulate coming back to this screen
        // and make it reload its account line.
        ActivityController<ApplyDepositActivity> ctl = Robolectric.buildActivity(ApplyDepositActivity.class,
                new Intent(app, ApplyDepositActivity.class).putExtra("cash", 300f)).setup();
        ApplyDepositActivity a = ctl.get();
        // The add entries live in the account popup's layout, beside the list.
        popupClick(accounts(a, R.id.but_add_account), R.id.rl_add_bankcard);
        AddBankCardActivity b = go(AddBankCardActivity.class);
        // Each empty field is reported on its own, one toast per submit, in the order checked
        // below.
        click(b, R.id.title_tv_right);
        toast(app.getString(R.string.name_null_hint));
        click(b, R.id.rl_choose_bank);
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_bank)).performItemClick(null, 4, 4);
        assertEquals("中国银行", text(b, R.id.tv_bank_name));
        click(b, R.id.title_tv_right);
        toast(app.getString(R.string.number_null_hint));
        type(b, R.id.et_card_number, CARD);
        click(b, R.id.title_tv_right);
        toast(app.getString(R.string.city_null_hint));
        click(b, R.id.rl_choose_city);
        ListView cities = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_city);
        // The first tap picks the province, and the list then shows its cities for the second tap.
        cities.getAdapter().getView(0, null, cities).performClick(); // province 北京市, then its city
        cities.getAdapter().getView(0, null, cities).performClick();
        assertEquals("北京市", text(b, R.id.tv_city));
        click(b, R.id.title_tv_right);
        toast(app.getString(R.string.opening_null_hint));
        type(b, R.id.et_opening_bank_name, "城东支行");
        click(b, R.id.title_tv_right);
        assertTrue(idleUntil(b::isFinishing, WAIT));
        Wallet.Bound card = purse.accounts.get(0);
        // The bank name is stored with the branch after "=", and the city as picked.
        assertEquals(CARD + " 中国银行=城东支行 北京市", card.payno + " " + card.bank_name + " " + card.bank_city);
        ctl.pause().resume();
        // The newly bound card becomes the chosen account once the screen resumes.
        assertEquals(CARD, text(a, R.id.tv_account_name));

        popupClick(accounts(a, R.id.tv_account_name), R.id.rl_add_alipay);
        AddAlipayActivity al = go(AddAlipayActivity.class);
        click(al, R.id.title_tv_right);
        toast(app.getString(R.string.alipay_account_hint));
        type(al, R.id.et_alipay_name, "张三");
        click(al, R.id.title_tv_right);
        toast(app.getString(R.string.number_null_hint));
        type(al, R.id.et_alipay_number, ALIPAY);
        click(al, R.id.title_tv_right);
        assertTrue(idleUntil(al::isFinishing, WAIT));
        assertEquals(Pay.t_trade_channel.trade_chnl_alipay, purse.accounts.get(1).chnl);
        ctl.pause().resume();
        assertEquals(ALIPAY, text(a, R.id.tv_account_name));
        // Picking an account and resuming must keep that pick and not jump back to the last
        // account added.
        accounts(a, R.id.tv_account_name).performItemClick(null, 0, 0); // the card picked, then back from another screen
        ctl.pause().resume();
        assertEquals(CARD, text(a, R.id.tv_account_name));
        accounts(a, R.id.tv_account_name).performItemClick(null, 1, 1);

        ListView lv = accounts(a, R.id.tv_account_name);
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        // Account numbers are masked: the card shows its first 3 and last 5 digits, as does the
        // Alipay number.
        assertEquals("银行卡 622*****67890", text(row, R.id.tv_account_type) + " " + text(row, R.id.tv_account_name));
        row = lv.getAdapter().getView(1, null, lv);
        assertEquals("支付宝 138*****38001", text(row, R.id.tv_account_type) + " " + text(row, R.id.tv_account_name));
        row.findViewById(R.id.iv_clear).performClick();
        // Unbinding needs the confirmation dialog's OK before any request is sent.
        CustomDialog.mLoadDialog.findViewById(R.id.ok).performClick();
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 1, WAIT));
        assertEquals(1, purse.accounts.size());
        assertEquals(CARD, purse.accounts.get(0).payno);
        // Unbinding the account currently shown also clears the account line.
        assertEquals("", text(a, R.id.tv_account_name));
        accounts(a, R.id.tv_account_name).performItemClick(null, 0, 0); // picked, back from another screen, then unbound
        ctl.pause().resume();
        ListView last = accounts(a, R.id.tv_account_name);
        last.getAdapter().getView(0, null, last).findViewById(R.id.iv_clear).performClick();
        CustomDialog.mLoadDialog.findViewById(R.id.ok).performClick();
        assertTrue(idleUntil(() -> "".equals(text(a, R.id.tv_account_name)), WAIT));
        // Tapping the popup's background closes it, so the next accounts() call opens a fresh
        // popup.
        shadowOf(app).getLatestPopupWindow().getContentView().performClick(); // the popup closed
        // The backend's HTTP handler map is read by reflection so that the list handler can be
        // swapped and then restored.
        Backend.Http list = ((java.util.Map<String, Backend.Http>) get(Backend.class, "https")).get("mst_get_bindpaynos");
        try { // an error page instead of the list: the popup opens with the list as it was
            Backend.http("mst_get_bindpaynos", r -> "<html><body>502 Bad Gateway</body></html>");
            // Both accounts were unbound above, so the list as it was is empty.
            assertEquals(0, accounts(a, R.id.but_add_account).getAdapter().getCount());
        } finally {
            // Restoring the handler in finally keeps later requests on the real list, even when
            // the assertion fails.
            Backend.http("mst_get_bindpaynos", list);
        }
    }

    /** Forgot the pay password from the pay dialog: masked phone, code countdown, ID check, then a new password. */
    @Test
    public void forgottenPayPasswordIsSetAnew() {
        purse.paypw = "123456";
        bind(Pay.t_trade_channel.trade_chnl_alipay, ALIPAY);
        ApplyDepositActivity a = open(ApplyDepositActivity.class, new Intent().putExtra("cash", 300f));
        accounts(a, R.id.tv_account_name).performItemClick(null, 0, 0);
        type(a, R.id.tv_max_money, "50");
        click(a, R.id.but_confirm);
        // The forgot link lives in the pay-password dialog that confirm opens.
        dialog().findViewById(R.id.pay_forget_pw).performClick();
        ResetPayPWActivity r = go(ResetPayPWActivity.class);
        // The phone is masked as its first 4 and last 4 digits.
        assertEquals("1380****8001", text(r, R.id.tv_pay_phone));
        click(r, R.id.tv_register_code);
        assertTrue(idleUntil(() -> Backend.lastSmsCode(ALIPAY) != null, WAIT));
        // Three seconds after sending, the countdown label reads 58s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("58s后重试", text(r, R.id.wait_register_code));
        // Once the countdown is over, the send-code button is shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, r.findViewById(R.id.tv_register_code).getVisibility());
        // Submit stays disabled until the fields below are filled.
        assertFalse(r.findViewById(R.id.title_tv_right).isEnabled());
        type(r, R.id.et_pay_name, "张三");
        // A 17-character ID number is refused before the code is checked.
        type(r, R.id.et_pay_identity, "11010119900307123");
        type(r, R.id.et_pay_code, "12345"); // never one of the 4-digit codes
        click(r, R.id.title_tv_right);
        toast(app.getString(R.string.pay_pw_hint2));
        // With 18 characters the ID check passes, and the wrong code is what is refused.
        type(r, R.id.et_pay_identity, "11010119900307123X");
        click(r, R.id.title_tv_right);
        toast(app.getString(R.string.code_error));
        assertFalse(r.isFinishing());
        type(r, R.id.et_pay_code, Backend.lastSmsCode(ALIPAY));
        click(r, R.id.title_tv_right);
        assertTrue(idleUntil(r::isFinishing, WAIT));
        // Verifying identity alone does not change the pay password, and the new one is only set
        // on the password screen it opens.
        assertEquals("123456", purse.paypw);
        PayPassWordActivity pw = go(PayPassWordActivity.class);
        keys(pw, "222222");
        keys(pw, "222222");
        toast(app.getString(R.string.create_paypw_succeed));
        assertEquals("222222", purse.paypw);
        // The withdrawal screen stays open underneath, so the new password can be used for the
        // same 50.00 at once.
        click(a, R.id.but_confirm);
        keys(dialog(), "222222");
        assertTrue(idleUntil(() -> purse.frozen == 5000, WAIT));
    }

    // ---- rules ----

    /** Without a pay password the balance screen sends the master to create one; under ¥30 nothing can be withdrawn. */
    @Test
    public void noPayPasswordOrTooLittleCash() {
        // 25.5 is below the 30 minimum, so the withdrawal screen later offers 0.0.
        CashActivity c = open(CashActivity.class, new Intent().putExtra("cash", 25.5f));
        click(c, R.id.title_tv_right);
        assertTrue(started(PayPassWordActivity.class).getBooleanExtra("isCreatePW", false));
        purse.paypw = "123456";
        click(c, R.id.title_tv_right);
        ApplyDepositActivity a = go(ApplyDepositActivity.class);
        assertEquals("最多可提现0.0元", ((TextView) a.findViewById(R.id.tv_max_money)).getHint().toString());
        type(a, R.id.tv_max_money, "30");
        toast("输入金额已超过可提现金额");
        assertFalse(a.findViewById(R.id.but_confirm).isEnabled());
    }

    /** Two decimals are kept and sent as exact cents; the account restored after adding one keeps its channel. */
    @Test
    public void amountKeepsTwoDecimalsAndRestoredAccountKeepsItsChannel() {
        purse.paypw = "123456";
        bind(Pay.t_trade_channel.trade_chnl_alipay, ALIPAY);
        // The saved account and trade values are what the withdrawal screen restores as the chosen
        // account.
        com.jalrarex.common.AppUtil.putString(app, ALIPAY, "account"); // as AddAlipayActivity leaves it
        com.jalrarex.common.AppUtil.putString(app, "4", "trade");
        ApplyDepositActivity a = open(ApplyDepositActivity.class, new Intent().putExtra("cash", 300f));
        assertEquals(ALIPAY, text(a, R.id.tv_account_name));
        // A third decimal is dropped, not rounded, so 32.019 becomes 32.01.
        type(a, R.id.tv_max_money, "32.019");
        assertEquals("32.01", text(a, R.id.tv_max_money));
        click(a, R.id.but_confirm);
        keys(dialog(), "123456");
        assertTrue(idleUntil(() -> purse.frozen > 0, WAIT));
        // 32.01 is sent as exactly 3201 cents, with no float drift.
        assertEquals(3201, purse.frozen);
        // The restored account keeps the same channel value that the Alipay withdrawal records in
        // withdrawToAChosenAccount.
        assertEquals("4", purse.withdrawals.get(0)[1]);
    }

    /** At most 5 accounts: the add rows then refuse; an unbound account disappears from the list only after the stand-in agrees. */
    @Test
    public void atMostFiveAccounts() {
        // Five accounts is the limit, so both add entries must refuse.
        for (int i = 0; i < 5; i++) bind(Pay.t_trade_channel.trade_chnl_alipay, "1390000000" + i);
        ApplyDepositActivity a = open(ApplyDepositActivity.class, new Intent().putExtra("cash", 300f));
        ListView lv = accounts(a, R.id.but_add_account);
        assertEquals(5, lv.getAdapter().getCount());
        // Adding a bank card when full gives a failure toast.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rl_add_bankcard).performClick();
        toast(app.getString(R.string.bind_account_fail));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rl_add_alipay).performClick();
        // Adding Alipay when full starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        purse.accounts.remove(0); // gone on the server already: the unbind is refused and the row stays
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_clear).performClick();
        CustomDialog.mLoadDialog.findViewById(R.id.ok).performClick();
        // The failure toast ends with the backend's not-bound message.
        toast(app.getString(R.string.unbind_account_fail) + Wallet.NOT_BOUND);
        assertEquals(5, lv.getAdapter().getCount());
    }

    // ---- helpers ----

    private void bind(Pay.t_trade_channel chnl, String payno) {
        Wallet.Bound b = new Wallet.Bound();
        b.chnl = chnl;
        b.payno = payno;
        b.bank_name = b.bank_city = "";
        purse.accounts.add(b);
    }

    /**
     * Copies the intent and points it at c, so that an intent started for one class can open that
     * screen; null stays null.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i == null ? null : new Intent(i).setClassName("com.jalrarex.master", c.getName()))
                .setup().get();
    }

    /** Closes an account popup still open by its background, as a user must before the field under it can be
     *  tapped; then taps the view that opens the popup, waits for the list; returns it. */
    private static ListView accounts(Activity a, int id) {
        // An account popup is recognized by its rl_layout background; other popups are left alone.
        PopupWindow open = shadowOf(a.getApplication()).getLatestPopupWindow();
        if (open != null && open.isShowing() && open.getContentView().findViewById(R.id.rl_layout) != null) {
            open.getContentView().findViewById(R.id.rl_layout).performClick();
        }
        click(a, id);
        // The popup is ready only once it is showing and contains the account list, which arrives
        // after the list request answers.
        assertTrue(idleUntil(() -> shadowOf(a.getApplication()).getLatestPopupWindow() != null
                && shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_account_management) != null
                && shadowOf(a.getApplication()).getLatestPopupWindow().isShowing(), WAIT));
        return shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_account_management);
    }

    /**
     * The add rows are siblings of the list in the popup's content view.
     */
    private static void popupClick(ListView inPopup, int id) {
        ((View) inPopup.getParent()).findViewById(id).performClick();
    }

    /** The pay-password dialog once the pay-password check has answered. */
    private static Dialog dialog() {
        // The dialog counts only when it is showing and has the forgot link, which separates it
        // from other dialogs.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.pay_forget_pw) != null, WAIT));
        return ShadowDialog.getLatestDialog();
    }

    private static void keys(Activity a, String digits) {
        // Only digit characters are allowed: any other character gives an index outside KEYS.
        for (char d : digits.toCharArray()) assertTrue(a.findViewById(KEYS[d - '0']).performClick());
    }

    private static void keys(Dialog d, String digits) {
        for (char k : digits.toCharArray()) assertTrue(d.findViewById(KEYS[k - '0']).performClick());
    }

    /** The next start of screen c (null: any screen); earlier starts of other screens are passed over. */
    private Intent started(Class<?> c) {
        // One-element array, so that the polling lambda can hand back the match.
        Intent[] found = new Intent[1];
        assertTrue((c == null ? "a screen" : c.getSimpleName()) + " started", idleUntil(() -> {
            List<Intent> fresh = new ArrayList<Intent>();
            // Each intent fetched is put at the front, so the batch is queued in the reverse of
            // the order it was fetched.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) fresh.add(0, i);
            startedIntents.addAll(fresh);
            while (found[0] == null && !startedIntents.isEmpty()) {
                Intent i = startedIntents.remove(0);
                // Non-matching intents are discarded, while those behind a match stay queued for
                // the next call.
                if (c == null || i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found[0] = i;
            }
            return found[0] != null;
        }, WAIT));
        return found[0];
    }

    private <T extends Activity> T go(Class<T> c) {
        // Builds the screen from the intent that actually started it, so its extras are kept.
        return Robolectric.buildActivity(c, started(c)).setup().get();
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // Fails if the view has no click listener, because performClick then returns false.
        assertTrue(a.findViewById(id).performClick());
    }

    private static void toast(String want) {
        // The expected text doubles as the failure message.
        assertTrue(want, idleUntil(() -> want.equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }
}
