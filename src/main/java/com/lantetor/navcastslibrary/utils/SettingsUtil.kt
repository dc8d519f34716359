/*
 * Keeps user settings in the application's default shared preferences, with each value also held
 * in a nullable in-memory field. A getter fills its field from preferences on first read, using a
 * fixed default. A setter updates the field, then writes the value back with apply(). init()
 * preloads most fields in one pass. Playback history and a queue of episodes awaiting sync are
 * stored as lists of episode ids, each id followed by '>'. The queue is turned back into Episode
 * objects through StorageUtil.
 */
package com.lantetor.navcastslibrary.utils

import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.example.navcastslibrary.R
import com.lantetor.navcastslibrary.App
import com.lantetor.navcastslibrary.model.Episode

object SettingsUtil {
    /**
     * Preference keys. The init block below assigns them when the object is first accessed, so
     * they are set before any getter, setter or method body runs.
     */
    private lateinit var AUTO_DELETE_DOWNLOADS: String
    private lateinit var CONFIRM_METERED: String
    private lateinit var AUTO_DOWNLOAD: String
    private lateinit var PLAYBACK_SPEED: String
    private lateinit var HIGH_CONTRAST: String
    private const val FIRST_OPEN = "first_open"
    private lateinit var THEME: String
    private lateinit var NEVER_SHOW: String
    private lateinit var LAST_PLAYED_EPISODE: String
    private lateinit var LAST_PLAYLIST: String
    private lateinit var SHOW_DOWNLOADS: String
    private lateinit var SHOW_NEW_RELEASES: String
    private lateinit var SHOW_IN_PROGRESS: String
    private lateinit var ADD_TO_QUEUE: String
    private lateinit var OFFLINE_PLAYER: String
    /**
     * Cached values. Null means the value has not been read yet, so the matching getter loads it
     * from preferences along with its default.
     */
    private var showDownloadsStatic: Boolean? = null
    private var showNewReleaseStatic: Boolean? = null
    private var showInProgressStatic: Boolean? = null
    private var autoDownloadStatic: Boolean? = null
    private var autoDeleteDownloadsStatic: Boolean? = null
    private var confirmMeteredStatic: Boolean? = null
    private var playbackSpeedStatic: Float? = null
    private var highContrastStatic: Boolean? = null
    private val firstOpenStatic: Boolean? = null
    private var neverShowStatic: Boolean? = null
    private var offlinePlayer: Boolean? = null
    private val lastPlayedEpisodeStatic: Episode? = null
    private var lastPlaylistStatic: ArrayList<Episode>? = null

    init {
        AUTO_DELETE_DOWNLOADS = "Auto Delete Downloads"
        CONFIRM_METERED = "Confirm metered downloads"
        AUTO_DOWNLOAD = "Automatic Downloads"
        PLAYBACK_SPEED = "Playback Speed"
        HIGH_CONTRAST = "high_contrast"
        THEME = "theme"
        NEVER_SHOW = "never_show"
        LAST_PLAYED_EPISODE = "last_played_episode"
        LAST_PLAYLIST = "last_playlist"
        SHOW_DOWNLOADS = "show_downloads"
        SHOW_NEW_RELEASES = "show_new_releases"
        SHOW_IN_PROGRESS = "show_in_progress"
        ADD_TO_QUEUE = "add_to_queue"
        OFFLINE_PLAYER = "offline_player"
    }

    /**
     * Reads the cached settings in one pass, using the same defaults as their getters.
     * autoDownloadStatic is not loaded here and is filled on its first read instead.
     */
    fun init() {
        val prefs = sharedPreferences
        showDownloadsStatic = prefs.getBoolean(SHOW_DOWNLOADS, true)
        showNewReleaseStatic = prefs.getBoolean(SHOW_NEW_RELEASES, false)
        showInProgressStatic = prefs.getBoolean(SHOW_IN_PROGRESS, false)
        autoDeleteDownloadsStatic = prefs.getBoolean(AUTO_DELETE_DOWNLOADS, false)
        confirmMeteredStatic = prefs.getBoolean(CONFIRM_METERED, true)
        highContrastStatic = prefs.getBoolean(HIGH_CONTRAST, false)
        playbackSpeedStatic = prefs.getFloat(PLAYBACK_SPEED, 1.0f)
        neverShowStatic = prefs.getBoolean(NEVER_SHOW, false)
        offlinePlayer = prefs.getBoolean(OFFLINE_PLAYER, false)
    }

    /**
     * Backed by the offlinePlayer field and false when never stored.
     */
    var offlineMode: Boolean
    get() {
        if (offlinePlayer == null)
            offlinePlayer = sharedPreferences.getBoolean(OFFLINE_PLAYER, false)
        return offlinePlayer!!
    }
    set(offlineMode) {
        offlinePlayer = offlineMode
        // apply() writes in the background, but the field already holds the new value, so reads
        // through this object see it at once.
        sharedPreferences.edit().putBoolean(OFFLINE_PLAYER, offlineMode).apply()

    }
    /**
     * Defaults to true when never stored, unlike the other display flags.
     */
    var showDownloads: Boolean
        get() {
            if (showDownloadsStatic == null)
                showDownloadsStatic = sharedPreferences.getBoolean(SHOW_DOWNLOADS, true)
            return showDownloadsStatic!!
        }
        set(showDownloads) {
            showDownloadsStatic = showDownloads
            sharedPreferences.edit().putBoolean(SHOW_DOWNLOADS, showDownloads).apply()
        }
    var showNewReleases: Boolean
        get() {
            if (showNewReleaseStatic == null)
                showNewReleaseStatic = sharedPreferences.getBoolean(SHOW_NEW_RELEASES, false)
            return showNewReleaseStatic!!
        }
        set(showNewReleases) {
            showNewReleaseStatic = showNewReleases
            sharedPreferences.edit().putBoolean(SHOW_NEW_RELEASES, showNewReleases).apply()
        }
    var showInProgress: Boolean
        get() {
            if (showInProgressStatic == null)
                showInProgressStatic = sharedPreferences.getBoolean(SHOW_IN_PROGRESS, false)
            return showInProgressStatic!!
        }
        set(showInProgress) {
            showInProgressStatic = showInProgress
            sharedPreferences.edit().putBoolean(SHOW_IN_PROGRESS, showInProgress).apply()
        }

    /**
     * Stores the same values that setLastPlayed stores for a null episode and a null list: id -1
     * and an empty string. Both edits go to one editor, so the single apply() commits them
     * together.
     */
    fun clearHistory() {
        val prefs = sharedPreferences
        val editor = prefs.edit()
        editor.putInt(LAST_PLAYED_EPISODE, -1)
        editor.putString(LAST_PLAYLIST, "").apply()
    }
    /**
     * Stores the episode id, or -1 for null, and the ids of the list each followed by '>'. For
     * example, ids 4 and 9 give "4>9>", and a null list stores an empty string.
     */
    fun setLastPlayed(episode : Episode?, episodes: ArrayList<Episode>?) {
        val prefs = sharedPreferences
        val editor = prefs.edit()
        editor.putInt(LAST_PLAYED_EPISODE, episode?.id ?: -1)
        var list = ""
        if (episodes != null) {
            val listBuilder = StringBuilder()
            for (ep in episodes) {
                listBuilder.append(ep.id)
                listBuilder.append(">")
            }
            list = listBuilder.toString()
        }
        editor.putString(LAST_PLAYLIST, list)
        editor.apply()
    }
    /**
     * Reads straight from preferences with no cached field. A result of -1 means nothing was
     * stored or the history was cleared.
     */
    fun getLastPlayed(): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
        return prefs.getInt(LAST_PLAYED_EPISODE, -1)
    }
    var autoDelete: Boolean
        get() {
            if (autoDeleteDownloadsStatic == null)
                autoDeleteDownloadsStatic = sharedPreferences.getBoolean(AUTO_DELETE_DOWNLOADS, false)
            return autoDeleteDownloadsStatic!!
        }
        set(autoDelete) {
            autoDeleteDownloadsStatic = autoDelete
            sharedPreferences.edit().putBoolean(AUTO_DELETE_DOWNLOADS, autoDelete).apply()
        }
    /**
     * Defaults to true when never stored.
     */
    var confirmMetered: Boolean
        get() {
            if (confirmMeteredStatic == null)
                confirmMeteredStatic = sharedPreferences.getBoolean(CONFIRM_METERED, true)
            return confirmMeteredStatic!!
        }
        set(confirmMetered) {
            confirmMeteredStatic = confirmMetered
            sharedPreferences.edit().putBoolean(CONFIRM_METERED, confirmMetered).apply()
        }
    var autoDownload: Boolean
        get() {
            if (autoDownloadStatic == null)
                autoDownloadStatic = sharedPreferences.getBoolean(AUTO_DOWNLOAD, false)
            return autoDownloadStatic!!
        }
        set(autoDownload) {
            autoDownloadStatic = autoDownload
            sharedPreferences.edit().putBoolean(AUTO_DOWNLOAD, autoDownload).apply()
        }
    /**
     * Defaults to a speed of 1.0 when never stored.
     */
    var playbackSpeed: Float
        get() {
            if (playbackSpeedStatic == null)
                playbackSpeedStatic = sharedPreferences.getFloat(PLAYBACK_SPEED, 1.0f)
            return playbackSpeedStatic!!
        }
        set(playbackSpeed) {
            playbackSpeedStatic = playbackSpeed
            sharedPreferences.edit().putFloat(PLAYBACK_SPEED, playbackSpeed).apply()
        }
    /**
     * Fetched again on each access from App's context, so App.getAppContext() must already return
     * a context before any setting is read or written.
     */
    private val sharedPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(App.getAppContext())

    /**
     * High contrast pairs a read-only property with this setter. It updates the cached field and
     * the stored value in the same way as the other setters.
     */
    fun SetHighContrast(highContrast: Boolean) {
        highContrastStatic = highContrast
        sharedPreferences.edit().putBoolean(HIGH_CONTRAST, highContrast).apply()
    }
    val highContrast: Boolean
        get() {
            if (highContrastStatic == null)
                highContrastStatic = sharedPreferences.getBoolean(HIGH_CONTRAST, false)
            return highContrastStatic!!
        }
    var neverShow: Boolean
        get() {
            if (neverShowStatic == null)
                neverShowStatic = sharedPreferences.getBoolean(NEVER_SHOW, false)
            return neverShowStatic!!
        }
        set(neverShow) {
            neverShowStatic = neverShow
            sharedPreferences.edit().putBoolean(NEVER_SHOW, neverShow).apply()
        }


    /**
     * Falls back to the default_theme string resource when the key is absent. The elvis branch
     * also covers a stored null.
     */
    fun getTheme(): String {
        return sharedPreferences.getString(THEME, App.getAppContext().getString(R.string.default_theme)) ?: return App.getAppContext().getString(R.string.default_theme)
    }

    /**
     * Rebuilds the list on every read. For example, "3>7>" splits into "3", "7" and a trailing
     * empty piece, which dropLastWhile removes. An empty stored string gives an empty list.
     */
    val syncedEpisodesQueue: ArrayList<Episode>
        get() {
        val prefs = sharedPreferences
        val list = prefs.getString(ADD_TO_QUEUE, "")!!
        val ids: Array<String> = list.split(">".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val episodes = ArrayList<Episode>()
        val storage = StorageUtil(App.getAppContext())
        for (id in ids) {
            // Each piece must parse as an integer. Episodes are loaded in stored order, one
            // StorageUtil lookup per id.
            episodes.add(storage.loadEpisode(Integer.parseInt(id)))
        }
        return episodes
    }
    /**
     * Appends the id with its '>' terminator. Duplicates are not checked, so the same episode can
     * be queued more than once.
     */
    fun addPlayedSyncToQueue(episode : Episode) {
        val prefs = sharedPreferences
        var list = prefs.getString(ADD_TO_QUEUE, "")
        list += episode.id.toString() + ">"
        prefs.edit().putString(ADD_TO_QUEUE, list).apply()
    }
    /**
     * Rebuilds the list without any entry equal to the episode id and keeps the rest in order. For
     * example, removing 7 from "3>7>7>" leaves "3>".
     */
    fun removePlayedSyncToQueue(episode : Episode) {
        val prefs = sharedPreferences
        var list = prefs.getString(ADD_TO_QUEUE, "")!!
        val ids: Array<String> = list.split(">".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        list = ""
        for (id in ids) {
            // The length check skips empty pieces, such as the one between two adjacent '>'
            // characters, before toInt() is called.
            if (id.length > 0 && id.toInt() != episode.id) {
                list += id + ">"
            }
        }
        prefs.edit().putString(ADD_TO_QUEUE, list).apply()
    }
}
