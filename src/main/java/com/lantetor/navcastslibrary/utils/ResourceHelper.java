package com.lantetor.navcastslibrary.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

public class ResourceHelper {
    /**
     * Reads the attribute from the app's manifest theme, not the caller's current theme.
     * defaultColor is used when the attribute is unset. Returns 0 if the package lookup fails.
     */
    public static int getThemeColor(Context context, int id, int defaultColor) {
        String pkg = context.getPackageName();
        TypedArray typedArray;
        int result = 0;
        try {
            Context pkgContext = context.createPackageContext(pkg, 0);
            pkgContext.setTheme(context.getPackageManager().getApplicationInfo(pkg, 0).theme);
            typedArray = pkgContext.getTheme().obtainStyledAttributes(new int[] { id });
            result = typedArray.getColor(0, defaultColor);
            typedArray.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }
}
