/*
 * Gives a 30 ms vibration through the app-wide context, using a one-shot effect on Android O and
 * later and the plain duration call before it.
 */
package com.lantetor.navcastslibrary.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.lantetor.navcastslibrary.App;

public class Feedback
{
    /**
     * A short tick confirming a long press.
     */
    public static void vibrate()
    {
        Vibrator vibrator = (Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Without a vibrator service the call does nothing.
        if (vibrator != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(30);
        }
    }
}
