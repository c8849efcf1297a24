/*
 * Caches this app's PackageInfo when init runs and serves its version code and name. The getters
 * need init to have run first.
 */
package com.gartenix.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class BuildUtil {
    private static PackageInfo info;

    public static void init(Context context) {
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Only reached if the app's own package is not found; rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static int getAppVersionCode() {
        return info.versionCode;
    }

    public static String getAppVersionName() {
        return info.versionName;
    }
}
