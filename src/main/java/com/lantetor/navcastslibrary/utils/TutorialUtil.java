/*
 * Reports true the first time the flag is checked and false after that, using a flag in a private
 * preferences file that is set to false on that first read.
 */
package com.lantetor.navcastslibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class TutorialUtil
    {
        private Boolean buttonsFirstTime = null;

        public boolean isButtonsFirstTime(Context context)
        {
            // The answer is cached per instance, so an instance that saw the first run keeps
            // returning true for its whole life.
            if (null == buttonsFirstTime)
            {
                SharedPreferences sharedPreference = context.getSharedPreferences("buttons_first_time", Context.MODE_PRIVATE);
                buttonsFirstTime = sharedPreference.getBoolean("buttonsFirstTime", true);
                if (buttonsFirstTime)
                {
                    SharedPreferences.Editor editor = sharedPreference.edit();
                    editor.putBoolean("buttonsFirstTime", false);
                    editor.apply();
                }
            }
            return buttonsFirstTime;
        }
    }
