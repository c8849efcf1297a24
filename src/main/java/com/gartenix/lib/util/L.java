/*
 * Logging wrappers over android.util.Log. Debug and JSON output go out only until disableDebug is
 * called, while error logs always go out. JSON text is printed with a two-space indent, or raw if
 * it does not parse.
 */
package com.gartenix.lib.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class L {
    private static final String TAG = "gartenix";
    private static boolean debug = true;

    public static void disableDebug() {
        debug = false;
    }

    public static void d(String msg) {
        dt(TAG, msg);
    }

    public static void dt(String tag, String msg) {
        // String.valueOf lets a null message log as the text "null".
        if (debug) Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        et(TAG, msg);
    }

    public static void e(String tag, String msg) {
        et(tag, msg);
    }

    public static void et(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void json(String json) {
        jsonT(TAG, json);
    }

    public static void jsonT(String tag, String json) {
        if (!debug) return;
        try {
            String s = json.trim();
            dt(tag, s.startsWith("[") ? new JSONArray(s).toString(2) : new JSONObject(s).toString(2));
        } catch (Exception e) {
            // Any parse failure, including a null argument, logs the input unchanged.
            dt(tag, json);
        }
    }
}
