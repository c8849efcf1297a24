package com.gartenix.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
    private static DisplayMetrics metrics;

    public static void init(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }
}
