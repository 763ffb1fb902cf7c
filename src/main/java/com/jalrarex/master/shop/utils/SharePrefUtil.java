/*
 * Reads and writes boolean flags in the private preferences file NAME, which every caller in the
 * app shares.
 */
package com.jalrarex.master.shop.utils;

import android.content.Context;

/**
 * Flags that the shop screens leave for each other.
 */
public class SharePrefUtil {
    private static final String NAME = "shop_config";

    public static void saveBoolean(Context context, String key, boolean value) {
        // commit() writes before it returns; its success result is ignored.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
