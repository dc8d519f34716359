/*
 * Builds the main screen from the stored library: onCreate loads the podcasts once, wires the
 * now-playing sheet and search to that same podcast list, and creates only the episode lists whose
 * settings are on. Library changes arrive as UPDATE_PODCASTS broadcasts. updateReceiver reloads
 * storage on a worker thread, then pushes the result into podcastLibrary and each registered
 * NavAdapter on the UI thread. Fragments opened over the screen are tracked in openFragments, so
 * back presses close them newest first. Playback, import and sync go to services by intent.
 * onDestroy unregisters the receiver, removes any download list's watch listener and unbinds the
 * now-playing helper.
 */
package com.lantetor.navcasts.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.wearable.Wearable

import com.lantetor.navcasts.R
import com.lantetor.navcasts.adapter.DiscoverGroupAdapter
import com.lantetor.navcasts.adapter.DownloadAdapter
import com.lantetor.navcasts.adapter.InProgressAdapter
import com.lantetor.navcasts.adapter.NavAdapter
import com.lantetor.navcasts.adapter.NewReleasesAdapter
import com.lantetor.navcasts.util.NowPlayingHelper
import com.lantetor.navcasts.util.SearchUtil
import com.lantetor.navcasts.util.TransactionHelper
import com.lantetor.navcasts.util.TutorialUtil
import com.lantetor.navcastslibrary.model.Episode
import com.lantetor.navcastslibrary.model.PodcastLibrary
import com.lantetor.navcastslibrary.services.BackgroundSyncService
import com.lantetor.navcastslibrary.services.MediaPlayerService
import com.lantetor.navcastslibrary.services.SyncService
import com.lantetor.navcastslibrary.utils.SettingsUtil
import com.lantetor.navcastslibrary.utils.StorageUtil
import com.lantetor.navcastslibrary.utils.UpdateHelper

/**
 * The main screen: the search and now-playing sheet, the episode lists the settings ask for and
 * the discover rows. Podcast and episode screens slide in over it as fragments.
 */
class MainActivity : AppCompatActivity() {

    /**
     * A val, so the object is never replaced; SearchUtil gets its podcasts list after setPodcasts,
     * and the receiver refills that list rather than assigning a new one.
     */
    val podcastLibrary = PodcastLibrary()
    /**
     * Created in onCreate, whose constructor binds the player service, and unbound in onDestroy.
     */
    private lateinit var nowPlayingHelper: NowPlayingHelper
    /**
     * The fragments slid in over the main screen, newest last.
     */
    private val openFragments = ArrayList<Fragment>()
    /**
     * Only lists added here get updates from updateReceiver and cleanup in onDestroy; onCreate
     * adds the download list when its setting is on.
     */
    private val navAdapters = ArrayList<NavAdapter>()

    /**
     * Reloads the library off the main thread, then hands it and the episode, if the broadcast
     * carries one, to the lists.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Null when the broadcast carries no episode; the lists then get only the reloaded
            // library.
            val episode = intent.getParcelableExtra<Episode>("com.lantetor.navcasts.episode")
            // Storage is read on a worker thread, and runOnUiThread brings the result back because
            // adapters and their lists may only be changed on the UI thread.
            Thread {
                val podcasts = StorageUtil(context).load()
                runOnUiThread {
                    // Refreshed in place, since an open preview checks its subscription against
                    // this same list.
                    podcastLibrary.podcasts.clear()
                    podcastLibrary.podcasts.addAll(podcasts)
                    // Each list gets the library before the episode, so it already holds the
                    // reloaded podcasts when the episode update arrives.
                    for (navAdapter in navAdapters) {
                        navAdapter.update(podcastLibrary)
                        if (episode != null) {
                            navAdapter.update(episode)
                        }
                    }
                }
            }.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Read synchronously on the main thread, once; later changes come only through
        // updateReceiver.
        podcastLibrary.setPodcasts(StorageUtil(this).load())
        nowPlayingHelper = NowPlayingHelper(this)
        // Runs after setPodcasts, so search receives the list that holds the loaded library; the
        // SearchUtil object itself is not kept.
        SearchUtil(this, nowPlayingHelper, podcastLibrary.podcasts)

        // A list whose setting is off is never created, and its layout stays as the XML leaves it.
        if (SettingsUtil.showDownloads) {
            findViewById<View>(R.id.downloads_layout).visibility = View.VISIBLE
            val downloadAdapter = DownloadAdapter(this)
            downloadAdapter.setToRecyclerView(findViewById<RecyclerView>(R.id.downloads_recycler))
            navAdapters.add(downloadAdapter)
        }
        if (SettingsUtil.showInProgress) {
            findViewById<View>(R.id.in_progress_layout).visibility = View.VISIBLE
            InProgressAdapter(podcastLibrary).setToRecyclerView(findViewById<RecyclerView>(R.id.in_progress_recycler))
        }
        if (SettingsUtil.showNewReleases) {
            findViewById<View>(R.id.new_releases_layout).visibility = View.VISIBLE
            NewReleasesAdapter(podcastLibrary).setToRecyclerView(findViewById<RecyclerView>(R.id.new_releases_recycler))
        }
        // Search results replace the discover rows in the same list.
        DiscoverGroupAdapter().setToRecyclerView(findViewById<RecyclerView>(R.id.podcast_recycler))

        // The watch button forces a sync attempt.
        findViewById<View>(R.id.watch_button).setOnClickListener {
            startService(Intent(this, BackgroundSyncService::class.java))
        }
        findViewById<View>(R.id.search_more_button).setOnClickListener { view ->
            val popupMenu = PopupMenu(this, view)
            // The popup holds this single item, so its listener treats any click as the import
            // choice.
            popupMenu.menu.add(R.string.import_podcasts)
            popupMenu.setOnMenuItemClickListener {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                // The wildcard type accepts any file; CATEGORY_OPENABLE limits the picker to files
                // that can be opened as a stream.
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // IMPORT_REQUEST ties the picker's result to the check in onActivityResult.
                startActivityForResult(intent, IMPORT_REQUEST)
                true
            }
            popupMenu.show()
        }

        // Registered after the lists are built, so a broadcast reaches the download list if there
        // is one; matched by unregisterReceiver in onDestroy.
        registerReceiver(updateReceiver, IntentFilter(UpdateHelper.UPDATE_PODCASTS))

        TutorialUtil(this).showStartHints()
    }

    /**
     * The chosen OPML document is imported by the sync service.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or one that returns no uri, starts nothing.
        if (requestCode == IMPORT_REQUEST && resultCode == RESULT_OK && data?.data != null) {
            val intent = Intent(this, SyncService::class.java)
            intent.action = SyncService.ACTION_IMPORT
            intent.data = data.data
            startService(intent)
        }
    }

    /**
     * Records a fragment the caller slides in, so back and removeOpenFragments can close it.
     */
    fun addFragment(fragment: Fragment) {
        openFragments.add(fragment)
    }

    /**
     * Slides out each open fragment in insertion order and forgets them all, so the next back
     * press goes to the activity.
     */
    fun removeOpenFragments() {
        for (fragment in openFragments) {
            TransactionHelper.SlideOut(this, fragment)
        }
        openFragments.clear()
    }

    /**
     * Back closes the newest open fragment; with none open it leaves as usual.
     */
    override fun onBackPressed() {
        if (openFragments.isEmpty()) {
            super.onBackPressed()
        } else {
            // removeAt drops the newest entry, so a later back press closes the one below it.
            TransactionHelper.SlideOut(this, openFragments.removeAt(openFragments.size - 1))
        }
    }

    /**
     * The episode travels as a parcel under the same extra key that updateReceiver reads from
     * broadcasts.
     */
    fun playEpisode(episode: Episode) {
        val intent = Intent(this, MediaPlayerService::class.java)
        intent.action = "com.lantetor.navcasts.start_episode"
        intent.putExtra("com.lantetor.navcasts.episode", episode)
        startService(intent)
    }

    fun addEpisode(episode: Episode) {
        // Goes through the shared library, so the change lands in the object the lists and search
        // read.
        podcastLibrary.addToPlaylist(this, episode)
    }

    override fun onDestroy() {
        unregisterReceiver(updateReceiver)
        // Only a download list holds a watch listener; removing it from the Wearable message
        // client keeps it from being called after the activity is gone.
        for (navAdapter in navAdapters) {
            (navAdapter as? DownloadAdapter)?.watchListener?.let { Wearable.getMessageClient(this).removeListener(it) }
        }
        // Drops the service's progress listener and the binding made in NowPlayingHelper's
        // constructor.
        nowPlayingHelper.unbind()
        super.onDestroy()
    }

    companion object {
        /**
         * Only compared in onActivityResult against the code passed to startActivityForResult.
         */
        private const val IMPORT_REQUEST = 1
    }
}
