/*
 * Offers an init hook that does nothing with its context.
 */
package com.gartenix.lib.util;

import android.content.Context;

public class DisplayUtil {
    public static void init(Context context) {
    }
}
