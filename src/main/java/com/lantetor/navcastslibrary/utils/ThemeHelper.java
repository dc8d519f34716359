package com.lantetor.navcastslibrary.utils;

import android.content.Context;

public class ThemeHelper
{
    /**
     * True when the theme setting is "dark"; the other value is "light".
     */
    public static boolean dark(Context context)
    {
        return SettingsUtil.INSTANCE.getTheme().equals("dark");
    }
}
