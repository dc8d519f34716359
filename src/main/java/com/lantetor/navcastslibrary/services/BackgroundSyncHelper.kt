/*
 * Runs one background sync for a Service. It can put the service in the foreground with a
 * notification, asks connected Wear nodes for their subscriptions on a separate thread, and starts
 * BackgroundSyncTask when a network is reported. The task starts downloads for eligible episodes,
 * refreshes every stored podcast's episodes, and then deletes duplicate episodes. Back on the main
 * thread it finishes the job when the service is a SyncJobService and leaves the foreground. The
 * task and notification channel live in the companion object, so they are shared by every helper
 * instance in the process.
 */
package com.lantetor.navcastslibrary.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Process
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.navcastslibrary.R
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import com.lantetor.navcastslibrary.App
import com.lantetor.navcastslibrary.model.Episode
import com.lantetor.navcastslibrary.model.Podcast
import com.lantetor.navcastslibrary.utils.ClassHelper
import com.lantetor.navcastslibrary.utils.DownloadStarter
import com.lantetor.navcastslibrary.utils.SettingsUtil
import com.lantetor.navcastslibrary.utils.StorageUtil
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutionException
import net.vrallev.android.cat.Cat

/**
 * When foreground is true, the service enters the foreground before any sync work starts.
 */
class BackgroundSyncHelper(private val service: Service, foreground: Boolean) {
    private var builder: NotificationCompat.Builder? = null
    private var syncing = false

    init {
        if (foreground) {
            createNotification()
        }
        // The Wear request runs apart from the sync task, and neither waits for the other. An
        // exception from awaiting the node list is printed, and the thread ends.
        val thread = Thread(Runnable {
            Wearable.getMessageClient(this.service).also {
                val nodeClient = Wearable.getNodeClient(this.service)
                val connectedNodes = nodeClient.connectedNodes
                // Block on a task and get the result synchronously (because this is on a background
                // thread).
                try {
                    val nodes = Tasks.await(connectedNodes)
                    for (node in nodes) {
                        // Each connected node gets a placeholder payload, as the receiver drops
                        // messages without data. Failures are only logged.
                        it.sendMessage(node.id, "/request_subscriptions", "request".toByteArray())
                            .addOnFailureListener(OnFailureListener {
                                Cat.e(it.message)
                            })

                    }

                } catch (exception: ExecutionException) {
                    exception.printStackTrace()

                } catch (exception: InterruptedException) {
                    exception.printStackTrace()
                }
            }
        })

        thread.start()

        // With no network reported, no task is created. onPostExecute then never runs for this
        // helper, so it neither calls jobFinished nor stops the foreground.
        if (syncing == false && isNetworkAvailable()) {
            syncing = true
            // Stored in the shared companion field, replacing any earlier task reference. destroy
            // can only cancel the most recent task.
            backgroundSyncTask = BackgroundSyncTask(this)
            backgroundSyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * On API 23 and above, a network counts as present when the active network has capabilities. A
     * null capabilities result, such as when there is no active network, counts as offline. Below
     * API 23 it returns true without checking.
     */
    private fun isNetworkAvailable(): Boolean {
        var isConnected = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val connectivityManager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            if (connectivityManager.getNetworkCapabilities(activeNetwork) == null) {
                isConnected = false
            } else {
                isConnected = true
            }
        } else {
            return true
        }
        return isConnected
    }

    /**
     * On Android O and above, the channel is created once per process because it is held in the
     * companion object. The builder is made once per helper, but startForeground is called again
     * on every invocation.
     */
    private fun createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                channel = NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "Background Sync",
                        NotificationManager.IMPORTANCE_MIN
                )

                val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                channel!!.vibrationPattern = longArrayOf(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L)
                notificationManager.createNotificationChannel(channel!!)
            }
        }

        val notificationIntent = Intent(service, ClassHelper.GetMainActivityClass())
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching existing PendingIntent and
        // updates it in place instead of creating a second one.
        val pendingIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        if (builder == null) {
            builder = NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(service.getString(R.string.sync_title))
                    .setContentText(service.getString(R.string.sync_description))
                    .setOngoing(true)
                    .setColor(ContextCompat.getColor(service, R.color.vibrant))
                    .setProgress(0, 0, true)
                    .setSmallIcon(R.drawable.ic_sync_black_24dp)
        }

        service.startForeground(NOTIFICATION_ID, builder!!.build())
        Cat.d("Creating foreground notification")
    }

    /**
     * cancel(true) may interrupt a running doInBackground. stopForeground(true) also removes the
     * sync notification.
     */
    fun destroy() {
        if (backgroundSyncTask != null) {
            backgroundSyncTask!!.cancel(true)
        }

        service.stopForeground(true)
    }

    private class BackgroundSyncTask internal constructor(backgroundSyncHelper: BackgroundSyncHelper) :
            AsyncTask<Void, Void, Void>() {

        /**
         * Held weakly so a pending task does not keep the helper or its service alive. If the
         * helper is collected first, onPostExecute does nothing.
         */
        private val backgroundSyncHelperWeakReference: WeakReference<BackgroundSyncHelper> = WeakReference(backgroundSyncHelper)

        override fun doInBackground(vararg voids: Void): Void? {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            Cat.d("Started background sync")
            // The download check uses the stored episode state from before this run's refresh.
            checkForDownloads(App.appContext)

            try {
                val storageUtil = StorageUtil(App.appContext)
                val podcasts = storageUtil.load()
                podcasts?.let {
                    if (it.size > 0) {
                        for (i in 0 until it.size) {
                            it[i].updateEpisodes(App.appContext)
                            Cat.d("Loading episodes")
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }

            // Runs after the refresh, so duplicates added by updateEpisodes are removed in the
            // same sync.
            checkForDuplicates()

            return null
        }

        override fun onPostExecute(aVoid: Void?) {

            val backgroundSyncHelper = backgroundSyncHelperWeakReference.get()

            if (backgroundSyncHelper != null) {
                // The exact class must match, so a subclass of SyncJobService does not get
                // jobFinished. Passing true asks the job scheduler to reschedule the job.
                if (backgroundSyncHelper.service.javaClass ==  SyncJobService::class.java) {
                    (backgroundSyncHelper.service as SyncJobService).jobFinished(backgroundSyncHelper.service.jobParameters, true)
                }
                backgroundSyncHelper.service.stopForeground(true)
            }
        }
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "NavCasts Background Sync"
        private const val NOTIFICATION_ID = 784531315
        private var backgroundSyncTask : BackgroundSyncTask? = null
        private var channel : NotificationChannel? = null

        /**
         * Within each podcast, the first episode of each matching set is kept and later matches
         * are deleted from App.database. For example, with episodes A, B and A2, where A2 matches
         * A, A and B stay and A2 is deleted.
         */
        private fun checkForDuplicates() {
            val storageUtil = StorageUtil(App.appContext)
            val podcasts = storageUtil.load()

            for (podcast in podcasts) {

                podcast.getEpisodes(object : Podcast.OnEpisodesLoaded {
                    override fun loaded(episodes: ArrayList<Episode>?) {

                        val matchedEpisodes = ArrayList<Episode>()
                        episodes?.let {
                            for (i in 0 until it.size) {
                                if (Episode.findMatchingEpisode(matchedEpisodes, it[i]) != null) {
                                    App.database.deleteEpisode(it[i])
                                } else {
                                    matchedEpisodes.add(it[i])
                                }
                            }
                        }
                    }
                })
            }
        }

        private fun checkForDownloads(appContext: Context) {
            val storageUtil = StorageUtil(appContext)

            try {
                val podcasts = storageUtil.load()
                Cat.d("Starting download check")

                if (podcasts != null) {
                    for (i in 0 until podcasts.size) {
                        // A podcast qualifies if either the global auto-download setting or its
                        // own flag is on.
                        if (SettingsUtil.autoDownload || podcasts[i].autoDownload) {
                            checkPodcastForDownloads(podcasts[i])
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }

        }

        private fun checkPodcastForDownloads(podcast: Podcast) {
            podcast.getEpisodes(object : Podcast.OnEpisodesLoaded {
                override fun loaded(episodes: ArrayList<Episode>?) {
                    if (episodes != null) {
                        for (i in 0 until episodes.size) {
                            val episode = episodes[i]
                            // Skips played episodes and those whose downloadStatus is 4 or 1.
                            // Every other episode gets its own DownloadStarter.
                            if (!episode.played && episode.downloadStatus != 4 && episode.downloadStatus != 1) {
                                Cat.d("Found episode")
                                DownloadStarter(App.appContext, episode).start()
                            }
                        }
                    }
                }
            })
        }
    }

}
