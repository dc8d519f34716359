/*
 * Formats the current local time as a 12-hour clock without AM/PM, for example 3:07 at 15:07.
 */
package com.lantetor.navcastslibrary.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeHelper
{
    public static String getReadableTime()
    {
        Calendar time = Calendar.getInstance();
        SimpleDateFormat formatedTime = new SimpleDateFormat("h:mm", Locale.US);
        return formatedTime.format(time.getTime());
    }
}
