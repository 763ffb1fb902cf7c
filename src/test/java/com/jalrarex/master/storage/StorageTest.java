/*
 * Drives the parts-storage screens end to end under Robolectric: the list screen
 * StorageManageActivity launches AddPartsActivity to add or edit a part, and each check reads the
 * stored result back through Storage.of("1001") and then through the list's adapter. Both tests
 * log in first, and each later step builds on the part state left by the step before it. A part is
 * added with a photo, edited, deleted, and added again while its photo is still being compressed.
 * Select mode is then checked for what it hands back to its caller.
 */
package com.jalrarex.master.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.common.model.PartInfo;
import com.jalrarex.master.AppTestBase;
import com.jalrarex.master.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.Storage;

/** Parts storage: add with a photo, list, edit, delete, select for a quote, and the form's checks. */
public class StorageTest extends AppTestBase {

    /**
     * The adapter is read from the activity's "adapter" field through the base class's get helper,
     * so the test never depends on how the list view itself is laid out.
     */
    private PartsListAdapter adapter(Activity a) throws Exception {
        return (PartsListAdapter) get(a, "adapter");
    }

    /**
     * Builds a fresh row view for position i, with no convertView and no parent, and returns one
     * of its TextViews by id.
     */
    private TextView row(Activity a, int i, int id) throws Exception {
        return (TextView) adapter(a).getView(i, null, null).findViewById(id);
    }

    private static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Save is the title bar's right button, and a save counts as done only once the activity is
     * finishing, which idleUntil must confirm within 30000.
     */
    private static void save(Activity a) {
        a.findViewById(R.id.title_tv_right).performClick();
        assertTrue(idleUntil(a::isFinishing, 30000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's graphics: photos decoded for real
    public void addListEditDelete() throws Exception {
        login("13800138001", "123456");
        ActivityController<StorageManageActivity> c = Robolectric.buildActivity(StorageManageActivity.class).setup();
        StorageManageActivity list = c.get();
        // The finish bar is hidden when the list is opened without the select extra.
        assertEquals(View_GONE(), list.findViewById(R.id.storage_finish_ll).getVisibility());
        list.findViewById(R.id.tv_add).performClick();
        AddPartsActivity add = Robolectric.buildActivity(AddPartsActivity.class, nextStarted(list)).setup().get();
        text(add, R.id.et_parts_name, "");
        add.findViewById(R.id.title_tv_right).performClick();
        assertEquals(add.getString(R.string.storage_of_mine_name_hint), ShadowToast.getTextOfLatestToast());
        // The name alone is not enough: a price of "0" is refused with the same toast as an empty
        // price.
        text(add, R.id.et_parts_name, "压缩机电容");
        text(add, R.id.et_parts_price, "0");
        add.findViewById(R.id.title_tv_right).performClick();
        assertEquals("请输入配件价格", ShadowToast.getTextOfLatestToast());
        text(add, R.id.et_parts_price, "12.50");
        text(add, R.id.et_parts_desc, "450V 35uF");
        // photo: album from the popup, answered with a JPEG made here
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // A solid 64 by 48 image is enough to give the picker a real JPEG file to decode.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, 0x3366cc);
        File f = new File(app.getCacheDir(), "part.jpg");
        assertTrue(ImageIO.write(img, "jpg", f));
        add.findViewById(R.id.iv_add_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_choose).performClick();
        Intent pick = nextStarted(add);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file's Uri is handed back as the album's result, as a gallery would return
        // it.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        ImageView iv = (ImageView) add.findViewById(R.id.iv_add_image);
        Object placeholder = iv.getDrawable();
        // Saving only after the placeholder drawable is replaced by a BitmapDrawable ensures the
        // photo is ready, so the saved part gets a pic URL.
        assertTrue(idleUntil(() -> iv.getDrawable() != placeholder && iv.getDrawable() instanceof BitmapDrawable, 30000));
        save(add);
        List<Storage.Part> parts = Storage.of("1001");
        assertEquals(1, parts.size());
        // The price is stored in hundredths, so "12.50" becomes 1250.
        assertEquals(1250, parts.get(0).price);
        assertEquals("450V 35uF", parts.get(0).des);
        // The pic itself is the assertion message, so a mismatch shows the URL that was actually
        // stored.
        assertTrue(parts.get(0).pic, parts.get(0).pic.matches("http://.*/files/3_1001_\\d+\\.jpg"));

        // The test relies on a pause and resume cycle to make the list show what was saved.
        c.pause().resume();
        assertTrue(idleUntil(() -> list.findViewById(R.id.storage_list) != null && count(list) == 1, 30000));
        assertEquals("压缩机电容", row(list, 0, R.id.tv_name).getText().toString());
        assertEquals("￥12.50", row(list, 0, R.id.tv_price).getText().toString());

        // edit: the screen shows the saved price, saving unchanged keeps it, a new price replaces it
        adapter(list).getView(0, null, null).performClick();
        // This intent is kept so the same part can be reopened for the second edit.
        Intent edit = nextStarted(list);
        AddPartsActivity e = Robolectric.buildActivity(AddPartsActivity.class, edit).setup().get();
        assertEquals("12.50", ((EditText) e.findViewById(R.id.et_parts_price)).getText().toString());
        assertEquals("450V 35uF", ((EditText) e.findViewById(R.id.et_parts_desc)).getText().toString());
        // Saving unchanged re-reads "12.50" from the field, which must give back 1250 with no
        // rounding drift.
        save(e);
        assertEquals(1250, Storage.of("1001").get(0).price);
        e = Robolectric.buildActivity(AddPartsActivity.class, edit).setup().get();
        text(e, R.id.et_parts_price, "123.45");
        save(e);
        assertEquals(12345, Storage.of("1001").get(0).price);
        c.pause().resume();
        assertTrue(idleUntil(() -> "￥123.45".equals(priceOf(list)), 30000));
        adapter(list).getView(0, null, null).performClick();
        e = Robolectric.buildActivity(AddPartsActivity.class, nextStarted(list)).setup().get();
        assertEquals("123.45", ((EditText) e.findViewById(R.id.et_parts_price)).getText().toString());

        // delete
        e.findViewById(R.id.btn_delete).performClick();
        // The delete confirmation is reached through CustomDialog's static mLoadDialog field.
        CustomDialog.mLoadDialog.findViewById(R.id.ok).performClick();
        assertTrue(idleUntil(e::isFinishing, 30000));
        assertEquals(0, Storage.of("1001").size());
        c.pause().resume();
        assertTrue(idleUntil(() -> count(list) == 0, 30000));

        // save tapped while the picked photo is still being compressed: the part goes without it
        add = Robolectric.buildActivity(AddPartsActivity.class).setup().get();
        text(add, R.id.et_parts_name, "电机");
        text(add, R.id.et_parts_price, "88");
        add.findViewById(R.id.iv_add_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_choose).performClick();
        shadowOf(add).receiveResult(nextStarted(add), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        ImageView shown = (ImageView) add.findViewById(R.id.iv_add_image);
        Object none = shown.getDrawable();
        save(add);
        // After the earlier delete this is the only part, and its pic is empty because the save
        // came before compression ended.
        assertEquals("", Storage.of("1001").get(0).pic);
        // The result is not asserted; the wait only lets the compression finish before the next
        // step.
        idleUntil(() -> shown.getDrawable() != none, 30000); // compressed after all

        // a load that fails leaves the footer loading no longer
        android.widget.ListView lv = (android.widget.ListView) list.findViewById(R.id.storage_list);
        // The last position of the ListView's adapter is taken as the load-more footer.
        android.view.View more = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        // With the backend stopped, the footer's load fails, and the footer must still hide its
        // progress bar after the server_error toast.
        Backend.stop();
        more.performClick();
        assertTrue(idleUntil(() -> list.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(android.view.View.INVISIBLE, more.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void selectModePicksPartsForAQuote() throws Exception {
        login("13800138001", "123456");
        AddPartsActivity add = Robolectric.buildActivity(AddPartsActivity.class).setup().get();
        text(add, R.id.et_parts_name, "电机");
        text(add, R.id.et_parts_price, "88");
        save(add);
        // The select extra and a gp of 2 open the list in select mode, and gp must come back
        // unchanged in the result intent.
        StorageManageActivity list = Robolectric.buildActivity(StorageManageActivity.class,
                new Intent().putExtra("select", true).putExtra("gp", 2)).setup().get();
        assertEquals(View_GONE(), list.findViewById(R.id.tv_add).getVisibility());
        assertTrue(idleUntil(() -> count(list) == 1, 30000));
        adapter(list).getView(0, null, null).findViewById(R.id.lv_item_parts_add).performClick();
        // One tap on a row's add control sets the count to "1" and sets a result at once, before
        // the screen is finished.
        assertEquals("1", ((TextView) list.findViewById(R.id.storage_count_tv)).getText().toString());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(2, result.getIntExtra("gp", 0));
        PartInfo p = ((List<PartInfo>) result.getSerializableExtra("list")).get(0);
        assertEquals("电机", p.name);
        // The 88 entered in the form comes back as 8800 in the PartInfo.
        assertEquals(8800, p.price);
        list.findViewById(R.id.storage_finish_ll).performClick();
        assertTrue(list.isFinishing());
    }

    private static int View_GONE() {
        return android.view.View.GONE;
    }

    /**
     * The answer is -1 when the adapter cannot be read, so a polling condition that compares
     * counts stays false instead of throwing.
     */
    private int count(Activity a) {
        try {
            return adapter(a).getCount();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Gives a price only while the list holds exactly one row, and null otherwise, so a wait keeps
     * going until the single row shows the new price.
     */
    private String priceOf(Activity a) {
        try {
            return count(a) == 1 ? row(a, 0, R.id.tv_price).getText().toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
