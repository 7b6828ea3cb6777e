/*
 * Reads this app's installed versionCode from the package manager.
 */
package com.zalrevik.inner.pelvicfloor.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    //获取版本号 versionCode
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to 0 when the app's own package cannot be found.
            return 0;
        }
    }
}
