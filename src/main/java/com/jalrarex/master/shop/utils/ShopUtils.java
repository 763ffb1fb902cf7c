/*
 * Static helpers for the shop screens. Price and time formatting, toasts, image loading and dp
 * conversion pass straight through to the common library, while asset reading and deep copying are
 * done here with plain streams. Errors in those last two are printed and turned into null, so
 * callers must check for null.
 */
package com.jalrarex.master.shop.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.DateUtil;
import com.jalrarex.common.ImageLocal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ShopUtils {

    /**
     * Prices come in cents; this gives yuan with two decimals ("1999" -> "19.99").
     */
    public static String getFormatPrice(String cents) {
        return AppUtil.formatNumber(Float.parseFloat(cents), 100);
    }

    /**
     * A price in cents as text, "1200" or "1200.00", as a whole number of cents, read the way
     * getFormatPrice reads it.
     */
    public static int getPriceCents(String cents) {
        // Rounds half up, so "12.5" gives 13; text that is not a number throws
        // NumberFormatException.
        return Math.round(Float.parseFloat(cents));
    }

    /**
     * time is in seconds.
     */
    public static String getFormatTime(long time) {
        return DateUtil.getDateToStringWithFormat(time, "yyyy-MM-dd HH:mm");
    }

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    public static void showToast(Context context, String msg) {
        AppUtil.makeText(context, msg);
    }

    public static void loadImage(ImageView imageView, String url) {
        ImageLocal.LoadImage(url, imageView);
    }

    public static int dip2px(Context context, int dip) {
        return AppUtil.dp2px(context, dip);
    }

    /**
     * Whole text of an asset file, or null if it cannot be read.
     */
    public static String readAssetFile(Context context, String fileName) {
        try {
            InputStream in = context.getAssets().open(fileName);
            // All bytes are gathered before decoding, so a UTF-8 character split across two
            // 4096-byte reads still decodes whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deep copy through serialization: the object and all it holds must be Serializable. Gives
     * null if it cannot be copied.
     */
    public static Object copyBean(Object bean) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // The whole object graph is written to memory and then read back into newly created
            // objects; any member that is not Serializable throws, and the method returns null.
            oos.writeObject(bean);
            oos.close();
            return new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
