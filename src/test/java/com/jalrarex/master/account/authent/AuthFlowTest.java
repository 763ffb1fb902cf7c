/*
 * Walks the technician certification flow against Backend: the real-name form with name, ID number
 * and three picked pictures, then the agreement, the company list and the test screen, then the
 * status screen in its pending, rejected and passed states. Before each test, newMaster creates a
 * fresh master and logs it in. Each next screen is built from the intent its predecessor started
 * (nextStarted), so extras pass along as they would on a device. Auth.review stands for the
 * server's decision, and the app learns the outcome from a status request or from the TCP
 * certification message.
 */
package com.jalrarex.master.account.authent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.common.Constant;
import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;
import com.jalrarex.master.account.PersonageDataActivity;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.main.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.Auth;
import backend.Backend;

public class AuthFlowTest extends AppTestBase {
    /**
     * The id of the master created for this test; Auth.review and the downloaded head-photo file
     * name both use it.
     */
    private String mstid;

    @Before
    public void newMaster() {
        // The store is changed while holding Backend.LOCK, the same way
        // reusedCompanyRowShowsItsLogoAgain edits the seed.
        synchronized (Backend.LOCK) {
            mstid = Backend.store().newMaster("13900139000", "pw1234").mstid;
        }
        login("13900139000", "pw1234");
    }

    @Test
    public void wholeFlowFromTheRobTabEndsPendingAndPassingUnlocksIt() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The rob tab is pager item 0, and FragmentPagerAdapter tags its fragments
        // "android:switcher:<pager id>:<position>", which is how its view is found here.
        View rob = home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":0").getView();
        // While uncertified, scrollView1 covers the tab. After passing it goes GONE and
        // start_get_order_ll shows instead.
        assertEquals(View.VISIBLE, rob.findViewById(R.id.scrollView1).getVisibility()); // locked
        rob.findViewById(R.id.TextView_submit).performClick();
        ActivityController<Act_Authent> authent = Robolectric.buildActivity(Act_Authent.class, nextStarted(home)).setup();
        Act_Authent a = authent.get();
        TextView start = (TextView) a.findViewById(R.id.authent_start);
        // The start label is set only once the status reply arrives, so the test waits for it
        // before clicking.
        assertTrue(idleUntil(() -> "开始填写".contentEquals(start.getText()), 30000));
        start.performClick();

        // fill then submit go through the real-name, agree, company and test screens. The returned
        // intent is the one the test screen started back toward Act_Authent.
        Intent back = submit(fill(Robolectric.buildActivity(Act_Auth_RealName.class, nextStarted(a)).setup().get()));

        // Back on the same Act_Authent: the manifest keeps one instance, so onNewIntent gets the state.
        assertEquals(1, back.getIntExtra("state", 0));
        // The manifest launchMode singleTask is why the intent is handed to the existing
        // controller with newIntent instead of building a second Act_Authent.
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, Act_Authent.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        authent.newIntent(back);
        assertEquals("申请成功,将会在5个工作日内进行处理", ShadowToast.getTextOfLatestToast());
        assertPending(a);
        // Built without extras, this screen has to reach the pending view from the server's status
        // reply alone.
        Act_Authent again = Robolectric.buildActivity(Act_Authent.class).setup().get(); // from the server
        assertTrue(idleUntil(() -> again.findViewById(R.id.authent_request_tip2).getVisibility() == View.VISIBLE, 30000));
        assertPending(again);

        // Passing sends the TCP certification message: a message appears and the rob tab unlocks.
        assertEquals(1, Auth.review(mstid, true, null));
        // Auth state "2" is the passed state. It arrives asynchronously after the TCP message, so
        // the test polls before checking the message list head and the unlocked tab.
        assertTrue(idleUntil(() -> "2".equals(AccountManager.getInstance().getAuthState()), 30000));
        assertEquals("认证成功", app.getMessageList().get(0).title);
        assertEquals(View.GONE, rob.findViewById(R.id.scrollView1).getVisibility());
        assertEquals(View.VISIBLE, rob.findViewById(R.id.start_get_order_ll).getVisibility());
        // The nick now equals the name typed on the form.
        assertEquals("王大锤", AccountManager.getInstance().getUser().data.nick);
        // 我的 and 个人资料 show the head photo that was uploaded (64 x 48), from the pictures host
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Setting up a HomeActivity downloads the head photo into filesDir as <mstid>.jpg.
        assertTrue(idleUntil(() -> new File(app.getFilesDir(), mstid + ".jpg").exists(), 30000));
        ImageView head = Robolectric.buildActivity(PersonageDataActivity.class).setup().get().findViewById(R.id.ci_personal_head);
        // A width of 64 identifies the picked 64 x 48 picture rather than a default drawable.
        assertTrue(idleUntil(() -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 64, 30000));
        Act_Authent passed = Robolectric.buildActivity(Act_Authent.class).setup().get();
        // When the state is passed, Act_Authent finishes itself and toasts instead of showing the
        // form.
        assertTrue(idleUntil(passed::isFinishing, 30000));
        assertEquals("认证通过", ShadowToast.getTextOfLatestToast());
    }

    /** Name, ID number and three pictures. */
    private Act_Auth_RealName fill(Act_Auth_RealName real) throws Exception {
        ((EditText) real.findViewById(R.id.edit_name)).setText("王大锤");
        ((EditText) real.findViewById(R.id.edit_id)).setText("110101199001011234");
        // Each slot gets its own solid colour and its own cache file, named from the slot id.
        pick(real, R.id.lin_head, R.id.image_head, 0xff0000);
        pick(real, R.id.lin_card_front, R.id.image_card_front, 0x00ff00);
        pick(real, R.id.lin_card_black, R.id.image_card_black, 0x0000ff);
        return real;
    }

    /** Agree, pick the second company, submit; returns the intent back to Act_Authent. */
    private Intent submit(Act_Auth_RealName real) {
        real.findViewById(R.id.textview_submit).performClick();
        // Built from the intent the form started, so whatever the form put in its extras reaches
        // the agreement screen.
        Act_Auth_Agree agree = Robolectric.buildActivity(Act_Auth_Agree.class, nextStarted(real)).setup().get();
        agree.findViewById(R.id.textview_agree).performClick();
        ActAuthTechSelect select = Robolectric.buildActivity(ActAuthTechSelect.class, nextStarted(agree)).setup().get();
        ListView list = (ListView) select.findViewById(R.id.auth_tech_select_lmlv);
        // The list fills when the company request returns. The count of 3 is two companies plus
        // the footer view.
        assertTrue(idleUntil(() -> list.getCount() == 3, 30000)); // two companies and the footer
        // Position 1 is the second company. With a null convertView, getView inflates a fresh row
        // to read its name from.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("示例热水器服务站", ((TextView) row.findViewById(R.id.item_auth_tech_select_name_tv)).getText().toString());
        // Runs the item listener with position 1 and id 1, as a tap on that row would.
        list.performItemClick(row, 1, 1);

        Act_Auth_tech tech = Robolectric.buildActivity(Act_Auth_tech.class, nextStarted(select)).setup().get();
        TextView note = (TextView) tech.findViewById(R.id.item_auth_tech_description_tv);
        // The description text is loaded after the screen is built, so the test waits until it is
        // non-empty.
        assertTrue(idleUntil(() -> note.getText().length() > 0, 30000));
        assertEquals("(备注:考核合格后三个工作日内出结果)", note.getText().toString());
        tech.findViewById(R.id.but_submit).performClick();
        assertTrue(idleUntil(tech::isFinishing, 30000));
        // Submitting from the test screen also finishes the form, agreement and company screens,
        // so none stays on the back stack.
        assertTrue(real.isFinishing() && agree.isFinishing() && select.isFinishing());
        return nextStarted(tech);
    }

    @Test
    public void rejectionShowsItsReasonAndRefillsTheFormFromTheServer() throws Exception {
        // Submitted without opening Act_Authent first. The returned intent is ignored, because
        // only the record stored in Backend matters here.
        submit(fill(Robolectric.buildActivity(Act_Auth_RealName.class).setup().get()));
        // Rejects with a reason, which the status screen must show after its fixed prefix.
        Auth.review(mstid, false, "照片不清晰");

        Act_Authent a = Robolectric.buildActivity(Act_Authent.class).setup().get();
        TextView start = (TextView) a.findViewById(R.id.authent_start);
        // The rejected state relabels the start button and shows tip1 and tip3.
        assertTrue(idleUntil(() -> "重新填写".contentEquals(start.getText()), 30000));
        assertEquals("驳回原因:照片不清晰", ((TextView) a.findViewById(R.id.authent_request_tip3)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.authent_request_tip1).getVisibility());
        start.performClick();
        Act_Auth_RealName real = Robolectric.buildActivity(Act_Auth_RealName.class, nextStarted(a)).setup().get();
        // The form is refilled from the server record, including the three pictures, which are
        // downloaded again.
        assertEquals("王大锤", ((EditText) real.findViewById(R.id.edit_name)).getText().toString());
        for (int id : new int[]{R.id.image_head, R.id.image_card_front, R.id.image_card_black}) { // downloaded from the stand-in
            ImageView v = (ImageView) real.findViewById(id);
            assertTrue(idleUntil(() -> v.getDrawable() != null, 30000));
        }
        // Resubmitting from the refilled form yields the same state 1 as a first submission.
        assertEquals(1, submit(real).getIntExtra("state", 0));
    }

    @Test
    public void missingNameOrPictureShowsItsToastAndGoesNowhere() throws Exception {
        Act_Auth_RealName real = Robolectric.buildActivity(Act_Auth_RealName.class).setup().get();
        View submit = real.findViewById(R.id.textview_submit);
        // On an empty form the name is checked first.
        submit.performClick();
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) real.findViewById(R.id.edit_name)).setText("王大锤");
        ((EditText) real.findViewById(R.id.edit_id)).setText("110101199001011234");
        pick(real, R.id.lin_head, R.id.image_head, 0xff0000);
        pick(real, R.id.lin_card_front, R.id.image_card_front, 0x00ff00);
        // The button stays enabled with the back picture missing. The check runs on click, so the
        // toast names the missing back side and no screen is started.
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertEquals("请上传身份证反面", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(real));
    }

    @Test
    public void noServerShowsTheErrorWithoutTheLoadingView() throws Exception {
        // With Backend stopped, the status request fails. The screen must show server_error and
        // hide its loading overlay instead of leaving it up.
        Backend.stop();
        Act_Authent a = Robolectric.buildActivity(Act_Authent.class).setup().get();
        assertTrue(idleUntil(() -> app.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(View.GONE, a.findViewById(R.id.base_activity_loading_rl).getVisibility());
    }

    /** A company row reused for one without a logo, then again for the one with a logo, shows that logo. */
    @Test
    public void reusedCompanyRowShowsItsLogoAgain() throws Exception {
        // Points the first company's logo at a picture on the entgroup image host.
        synchronized (Backend.LOCK) { // the seeded customer's logo (64 x 64) for the first company
            Backend.store().seed.getAsJsonArray("companies").get(0).getAsJsonObject()
                    .addProperty("company_business_logo", Constant.entgroup_image_url + "3001.jpg");
        }
        ListView list = (ListView) Robolectric.buildActivity(ActAuthTechSelect.class).setup().get().findViewById(R.id.auth_tech_select_lmlv);
        assertTrue(idleUntil(() -> list.getCount() == 3, 30000));
        View row = list.getAdapter().getView(0, null, list);
        ImageView logo = (ImageView) row.findViewById(R.id.item_auth_tech_select_image_iv);
        BooleanSupplier shown = () -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 64;
        assertTrue(idleUntil(shown, 30000));
        // Rebinding the same row to company 1, which has no logo, must replace the loaded logo
        // with the default icon.
        list.getAdapter().getView(1, row, list);
        assertFalse(shown.getAsBoolean()); // the default icon
        // Binding the row back to company 0 must load the logo again instead of keeping the
        // default icon.
        list.getAdapter().getView(0, row, list);
        assertTrue(idleUntil(shown, 30000));
    }

    private static void assertPending(Activity a) {
        assertEquals(View.GONE, a.findViewById(R.id.authent_top_tv).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.authent_request_tip2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.authent_start).getVisibility());
    }

    /** Taps the slot, picks "album" in the popup and answers with a JPEG made here; waits for the upload. */
    private void pick(Activity a, int slot, int image, int rgb) throws Exception {
        // Builds a 64 x 48 image in one solid colour and saves it as a JPEG in the cache
        // directory.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        File f = new File(app.getCacheDir(), "pick_" + slot + ".jpg");
        assertTrue(ImageIO.write(img, "jpg", f));
        a.findViewById(slot).performClick();
        // The popup's layout_choose entry must start an ACTION_PICK request, which is checked
        // next.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_choose).performClick();
        Intent req = nextStarted(a);
        assertEquals(Intent.ACTION_PICK, req.getAction());
        // Answers the request with RESULT_OK and the file's Uri, as a gallery would. The slot's
        // image view gets a drawable once the picture has been handled.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        ImageView view = (ImageView) a.findViewById(image);
        assertTrue(idleUntil(() -> view.getDrawable() != null, 30000));
    }
}
