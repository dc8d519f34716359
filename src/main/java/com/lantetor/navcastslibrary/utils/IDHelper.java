package com.lantetor.navcastslibrary.utils;

import java.util.Random;

public class IDHelper
{
    private static final Random random = new Random();

    /**
     * A random non-negative int. Podcast ids and notification ids come from here, so with a few
     * hundred ids a clash is about one in ten thousand.
     */
    public static int getUniqueID()
    {
        return random.nextInt(Integer.MAX_VALUE);
    }
}
