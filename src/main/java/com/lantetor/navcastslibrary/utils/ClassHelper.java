package com.lantetor.navcastslibrary.utils;

/**
 * The library cannot import the app, so the app's main screen is looked up by name.
 */
public class ClassHelper
{
    public static Class<?> GetMainActivityClass()
    {
        try
        {
            return Class.forName("com.lantetor.navcasts.activity.MainActivity");
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
