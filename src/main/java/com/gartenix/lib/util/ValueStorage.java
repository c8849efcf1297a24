/*
 * Static key-value store over one private SharedPreferences file. init must run before any other
 * call, since prefs is null until then. Each put commits synchronously and returns after the
 * write.
 */
package com.gartenix.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ValueStorage {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        // The application context is stored, so the reference does not keep the given context
        // alive.
        prefs = context.getApplicationContext().getSharedPreferences("gartenix_value_storage", Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public static void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public static void put(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public static void put(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public static String getString(String key) {
        // A missing key reads as an empty string.
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static boolean getBoolean(String key) {
        // A missing key reads as false.
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
}
