package com.kabouzeid.appthemehelper.util;

import android.graphics.Color;

/**
 * Stand-in for the app-theme-helper library's colour helper (not served by Maven Central).
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /** The colour with its alpha multiplied by factor; for example 0.65 turns alpha 255 into 166. */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour fully opaque. */
    public static int stripAlpha(int color) {
        return color | 0xff000000;
    }
}
