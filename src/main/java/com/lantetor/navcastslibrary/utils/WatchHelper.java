/*
 * Tells callers whether the current device declares the Android watch system feature.
 */
package com.lantetor.navcastslibrary.utils;

import android.content.pm.PackageManager;

import com.lantetor.navcastslibrary.App;

public class WatchHelper {
    public static boolean isWatch(){
        // Needs App.getAppContext() to return a non-null context; no Activity is required.
        return App.getAppContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_WATCH);
    }
}
