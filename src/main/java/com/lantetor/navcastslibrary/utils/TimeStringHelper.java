/*
 * Turns a duration in milliseconds into a clock string: HH:MM:SS from one hour up, MM:SS below
 * that.
 */
package com.lantetor.navcastslibrary.utils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeStringHelper
{
    public static String MillisecondsToString(long milliseconds)
    {

        // Minutes and seconds come from subtracting whole larger units. For example, 3,725,000 ms
        // gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, so the result is
        // 01:02:05.
        if (TimeUnit.MILLISECONDS.toHours(milliseconds) >= 1)
        {
            return String.format(Locale.US, "%02d:%02d:%02d",
                                 TimeUnit.MILLISECONDS.toHours(milliseconds),
                                 TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                                         TimeUnit.HOURS.toMinutes(
                                                 TimeUnit.MILLISECONDS.toHours(milliseconds)),
                                 TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                                         TimeUnit.MINUTES.toSeconds(
                                                 TimeUnit.MILLISECONDS.toMinutes(milliseconds)));

        } else
        {
            // Here the hour count is 0, so the minutes stay below 60; for example, 125,000 ms
            // gives 02:05.
            return String.format(Locale.US, "%02d:%02d",
                                 TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                                         TimeUnit.HOURS.toMinutes(
                                                 TimeUnit.MILLISECONDS.toHours(milliseconds)),
                                 TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                                         TimeUnit.MINUTES.toSeconds(
                                                 TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
        }
    }
}
