package com.selnolin.shopmanagement;

import android.content.Context;

/**
 * Reads the app's SharedPreferences.
 */
public class SPUtils {
    public static final String FILE_NAME = "share_data";

    /** The stored value of key, or defaultObject when none is stored. */
    public static Object get(Context context, String key, Object defaultObject) {
        Object value = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getAll().get(key);
        return value == null ? defaultObject : value;
    }
}
