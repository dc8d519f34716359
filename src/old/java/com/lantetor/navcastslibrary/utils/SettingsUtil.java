/*
 * Reads and writes app settings in the default shared preferences, each under its own key with a
 * fixed default when unset. Several getters catch the ClassCastException that SharedPreferences
 * throws when a key holds another type, and fall back to a default. It also remembers the last
 * played episode and its playlist as ids, turning them back into episodes through StorageUtil. It
 * keeps one sync time as milliseconds and another as a formatted string used by an hourly check.
 */
package com.lantetor.navcastslibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantetor.navcastslibrary.model.Episode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SettingsUtil
{
    /**
     * Preference keys, some containing spaces; changing any of these strings makes values already
     * saved under the old key unreachable.
     */
    private static String SHOW_DOWNLOADS = "show_downloads";
    private static String SHOW_NEW_RELEASES = "show_new_releases";
    private static String SHOW_IN_PROGRESS = "show_in_progress";
    private static String LAST_PLAYED_EPISODE = "last_played_episode";
    private static String LAST_PLAYLIST = "last_playlist";
    private static String AUTO_DOWNLOAD = "Automatic Downloads";
    private static String CONFIRM_METERED = "Confirm metered downloads";
    private static String LAST_SYNC_DATE = "Last Sync Date";
    private static String AUTO_DELETE_DOWNLOADS = "Auto Delete Downloads";
    private static String PLAYBACK_SPEED = "Playback Speed";
    private static String BLACK_THEME = "black_theme";
    private static String FIRST_OPEN = "first_open";
    private static String NEVER_SHOW = "never_show";
    private static String HIGH_CONTRAST = "high_contrast";
    private static String LAST_SYNC_TIME = "last_sync_time";
    private static String THEME = "theme";

    public static void SetShowDownloads(Context context, boolean show)
    {
        getSharedPreferences(context).edit().putBoolean(SHOW_DOWNLOADS, show).apply();
    }

    public static boolean GetShowDownloads(Context context)
    {
        return getSharedPreferences(context).getBoolean(SHOW_DOWNLOADS, true);
    }

    public static void SetShowNewReleases(Context context, boolean show)
    {
        getSharedPreferences(context).edit().putBoolean(SHOW_NEW_RELEASES, show).apply();
    }

    public static boolean GetShowNewReleases(Context context)
    {
        return getSharedPreferences(context).getBoolean(SHOW_NEW_RELEASES, false);
    }

    public static void SetShowInProgress(Context context, boolean show)
    {
        getSharedPreferences(context).edit().putBoolean(SHOW_IN_PROGRESS, show).apply();
    }

    public static boolean GetShowInProgress(Context context)
    {
        return getSharedPreferences(context).getBoolean(SHOW_IN_PROGRESS, false);
    }

    /**
     * Does nothing for a null episode. The playlist is stored as ids, each followed by '>'; for
     * example, ids 4 and 9 give "4>9>", which GetLastPlaylist splits on the same separator.
     */
    public static void SetLastPlayed(Context context, Episode episode, ArrayList<Episode> playlist)
    {
        if (episode != null)
        {
            SharedPreferences.Editor prefs = getSharedPreferences(context).edit();
            prefs.putInt(LAST_PLAYED_EPISODE, episode.getId());
            StringBuilder last = new StringBuilder();
            for (Episode e : playlist)
            {
                last.append(e.getId());
                last.append(">");
            }
            prefs.putString(LAST_PLAYLIST, last.toString());
            prefs.apply();
        }
    }

    public static Episode GetLastPlayed(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored this is -1, which StorageUtil.loadEpisode matches to no row and so
        // answers with null.
        int last = prefs.getInt(LAST_PLAYED_EPISODE, -1);
        StorageUtil storageUtil = new StorageUtil(context);
        return storageUtil.loadEpisode(last);
    }

    public static ArrayList<Episode> GetLastPlaylist(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastPlaylist = prefs.getString(LAST_PLAYLIST, "");
        // Splitting "4>9>" yields "4" and "9"; the empty default yields one empty string, which is
        // skipped below. Ids whose episode can no longer be loaded are dropped, so the list can be
        // shorter than the one saved.
        String[] lastEpisodes = lastPlaylist.split(">");
        ArrayList<Episode> episodes = new ArrayList<>();

        StorageUtil storageUtil = new StorageUtil(context);

        for (String s : lastEpisodes)
        {
            if (!s.isEmpty())
            {
                Episode e = storageUtil.loadEpisode(Integer.parseInt(s));
                if (e != null)
                    episodes.add(e);
            }
        }
        return episodes;
    }

    public static void SetAutoDelete(Context context, boolean autodelete)
    {
        getSharedPreferences(context).edit().putBoolean(AUTO_DELETE_DOWNLOADS, autodelete).apply();
    }

    public static String GetTheme(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(THEME, "light");
    }

    public static boolean GetAutoDelete(Context context)
    {
        SharedPreferences prefs = getSharedPreferences(context);
        // If the key holds a non-boolean value, it is overwritten with false so later reads
        // succeed.
        try {
            return prefs.getBoolean(AUTO_DELETE_DOWNLOADS, false);
        } catch (ClassCastException e)
        {
            e.printStackTrace();
            SetAutoDelete(context, false);
            return false;
        }
    }

    public static void SetConfirmMetered(Context context, boolean confirm)
    {
        getSharedPreferences(context).edit().putBoolean(CONFIRM_METERED, confirm).apply();
    }

    public static boolean GetConfirmMetered(Context context)
    {
        SharedPreferences prefs = getSharedPreferences(context);
        try {
            // Unlike GetAutoDelete, a wrongly typed value is left in place, and true is returned
            // on every read.
            return prefs.getBoolean(CONFIRM_METERED, true);
        } catch (ClassCastException e)
        {
            return true;
        }
    }

    public static void SetAutoDownload(Context context, boolean autoDownload)
    {
        getSharedPreferences(context).edit().putBoolean(AUTO_DOWNLOAD, autoDownload).apply();
    }

    public static boolean GetAutoDownload(Context context)
    {
        SharedPreferences prefs = getSharedPreferences(context);
        try {
            return prefs.getBoolean(AUTO_DOWNLOAD, false);
        } catch (ClassCastException e)
        {
            return false;
        }
    }

    /**
     * Stores milliseconds since the epoch under LAST_SYNC_DATE; this is separate from the
     * LAST_SYNC_TIME string that BeenHour checks.
     */
    public static void SetLastSyncDate(Context context)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        Date date = new Date(System.currentTimeMillis());
        long time = date.getTime();
        editor.putLong(LAST_SYNC_DATE, time).apply();
    }

    public static Date GetLastSync(Context context)
    {
        SharedPreferences prefs = getSharedPreferences(context);
        Date now = new Date(System.currentTimeMillis());
        try {
            // With no stored value, or one of another type, the current time is returned, so the
            // result is never null.
            return new Date(prefs.getLong(LAST_SYNC_DATE, now.getTime()));
        } catch (ClassCastException e)
        {
            return new Date(now.getTime());
        }
    }

    public static void SetPlaybackSpeed(Context context, float f)
    {
        getSharedPreferences(context).edit().putFloat(PLAYBACK_SPEED, f).apply();
    }

    public static float GetPlaybackSpeed(Context context)
    {
        return getSharedPreferences(context).getFloat(PLAYBACK_SPEED, 1);
    }

    private static SharedPreferences getSharedPreferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void SetBlackTheme(Context context, boolean b)
    {
        getSharedPreferences(context).edit().putBoolean(BLACK_THEME, b).apply();
    }

    public static boolean GetBlackTheme(Context context)
    {
        return getSharedPreferences(context).getBoolean(BLACK_THEME, true);
    }

    public static void SetHighContrast(Context context, boolean b)
    {
        getSharedPreferences(context).edit().putBoolean(HIGH_CONTRAST, b).apply();
    }

    public static boolean GetHighContrast(Context context)
    {
        return getSharedPreferences(context).getBoolean(HIGH_CONTRAST, false);
    }

    /**
     * Returns true only on a call that finds no stored value, and that same call stores false, so
     * later calls return false.
     */
    public static boolean GetFirstOpen(Context context)
    {
        SharedPreferences prefs = getSharedPreferences(context);
        boolean open = prefs.getBoolean(FIRST_OPEN, true);
        if (open)
        {
            prefs.edit().putBoolean(FIRST_OPEN, false).apply();
        }
        return open;
    }

    public static void SetNeverShow(Context context, boolean show)
    {
        getSharedPreferences(context).edit().putBoolean(NEVER_SHOW, show).apply();
    }

    public static boolean GetNeverShow(Context context)
    {
        return getSharedPreferences(context).getBoolean(NEVER_SHOW, false);
    }

    /**
     * Stored as text in this fixed US-locale pattern because BeenHour parses it back with the same
     * pattern.
     */
    public static void SetLastDate(Context context)
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

        getSharedPreferences(context).edit().putString(LAST_SYNC_TIME, dateFormat.format(cal.getTime())).apply();
    }

    /**
     * Returns true and stamps the current time when nothing is stored or the stored time is more
     * than an hour old. For example, a stored 10:00 checked at 11:05 gives true and a new stamp,
     * while at 10:40 it gives false and the stamp is left alone. An unparseable value is replaced
     * with the current time and gives false.
     */
    public static boolean BeenHour(Context context)
    {
        String s = getSharedPreferences(context).getString(LAST_SYNC_TIME, "none");
        if (s.equals("none"))
        {
            SetLastDate(context);
            return true;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

        try {
            Date date = dateFormat.parse(s);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, -1);
            if (date.before(cal.getTime()))
            {
                SetLastDate(context);
                return true;
            }
        } catch (ParseException e)
        {
            e.printStackTrace();
            SetLastDate(context);
        }
        return false;
    }
}
