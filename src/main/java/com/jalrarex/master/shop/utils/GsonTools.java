/*
 * Turns JSON text into an object of a given class and objects into JSON, using a new default Gson
 * each call.
 */
package com.jalrarex.master.shop.utils;

import com.google.gson.Gson;

public class GsonTools {

    /**
     * Throws JsonSyntaxException for text that is not the bean's JSON.
     */
    public static <T> T changeGsonToBean(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }

    public static String createGsonString(Object object) {
        return new Gson().toJson(object);
    }
}
