/*
 * Connects the app to every connected wearable node through the Wearable Data Layer, in both
 * directions. Incoming messages and data items are dispatched by path in onMessageReceived and
 * onDataChanged, mostly on new threads, and become SyncService, DownloadService or
 * MediaPlayerService intents or local episode and podcast updates. Outgoing traffic goes through
 * companion helpers that look up connected nodes with a blocking Tasks.await on a background
 * thread and send one message per node. Message payloads join fields with ">", for example
 * "url>played>position", and the receiving branches split on the same separator. Played-state
 * updates that fail to send are queued in SettingsUtil and resent from onConnected.
 */
package com.lantetor.navcastslibrary.services

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.lantetor.navcastslibrary.App
import com.lantetor.navcastslibrary.model.Episode
import com.lantetor.navcastslibrary.model.Podcast
import com.lantetor.navcastslibrary.utils.OPMLHelper
import com.lantetor.navcastslibrary.utils.SettingsUtil
import com.lantetor.navcastslibrary.utils.StorageUtil
import com.lantetor.navcastslibrary.utils.UpdateHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutionException
import net.vrallev.android.cat.Cat
import org.apache.commons.io.IOUtils

class DataListenerService : WearableListenerService(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Cache of stored podcasts, filled on first use by loadPodcasts and not reloaded afterwards,
     * so later storage changes are not seen by this service instance.
     */
    internal var podcasts: ArrayList<Podcast>? = null
    /**
     * Built and connected in onCreate and disconnected in onDestroy; its connection callback
     * onConnected is what replays the queued played updates.
     */
    private var googleApiClient: GoogleApiClient? = null

    /**
     * The payload sent by sendPlay or sendDownload is the episode URL; this returns null when
     * storage has no episode with that URL, and callers then do nothing.
     */
    private fun getEpisodeFromInfo(episodeUrl: String): Episode? {
        return StorageUtil(App.getAppContext()).loadEpisode(episodeUrl)
    }

    private fun loadPodcasts(): ArrayList<Podcast>? {
        if (podcasts == null) {
            podcasts = StorageUtil(App.getAppContext()).load()
        }
        return podcasts
    }

    override fun onCreate() {
        super.onCreate()
        Cat.e("Started listener")
        // Registering this service as both callback listeners makes onConnected run once connect()
        // succeeds.
        googleApiClient = GoogleApiClient.Builder(this).addApi(Wearable.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build()
        googleApiClient!!.connect()
    }

    override fun onDestroy() {
        googleApiClient?.disconnect()
        super.onDestroy()
    }

    /**
     * Builds an OPML export of the subscriptions, reads it into bytes and sends it to every
     * connected node on "/receive_subscriptions", the path the receiving side imports in
     * onMessageReceived. If the OPML file cannot be created, only an error is logged.
     */
    private fun sendSubscriptions() {
        Thread {
            val file = OPMLHelper.CreateOPML(applicationContext)
            if (file != null) {
                val bytes: ByteArray
                try {
                    bytes = IOUtils.toByteArray(file.toURI())
                    val client = Wearable.getMessageClient(applicationContext)
                    val connectionTask = Wearable.getNodeClient(applicationContext).connectedNodes
                    try {
                        // Tasks.await blocks until the node list is known, which is why the whole
                        // send runs on its own thread.
                        val nodes = Tasks.await(connectionTask)
                        for (node in nodes) {
                            client.sendMessage(node.id, "/receive_subscriptions", bytes).addOnFailureListener { e ->
                                Cat.e(e.message)
                                Toast.makeText(applicationContext, "Couldn't send podcasts. Make sure devices are connected", Toast.LENGTH_SHORT).show()
                            }.addOnSuccessListener { integer -> Cat.d("Successfully sent response") }
                        }
                    } catch (e: ExecutionException) {
                        e.printStackTrace()
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else {
                Cat.e("Couldn't create file")
            }
        }.start()
    }

    /**
     * The entire dispatch runs on a new thread, and some branches start yet another thread. A
     * message with a null path or null data is dropped.
     */
    override fun onMessageReceived(messageEvent: MessageEvent?) {
        super.onMessageReceived(messageEvent)
        Thread(Runnable {
            val path = messageEvent!!.path
            val data = messageEvent.data
            if (data == null || path == null)
                return@Runnable
            when (path) {
                UNSUBSCRIBE_PATH -> {
                    // The payload is the raw feed URL, decoded with the platform default charset.
                    val feed = String(data)
                    val service = Intent(applicationContext, SyncService::class.java)
                    service.action = SyncService.ACTION_UNSUBSCRIBE
                    service.putExtra(SyncService.EXTRA_FEED, feed)
                    startService(service)
                }
                SUBSCRIBE_PATH -> {
                    val feed = String(data)
                    val service = Intent(applicationContext, SyncService::class.java)
                    service.action = SyncService.ACTION_SUBSCRIBE
                    service.putExtra(SyncService.EXTRA_FEED, feed)
                    startService(service)
                }
                // Replies with the URLs of all downloaded episodes, each followed by ">", for
                // example "u1>u2>". The reply goes to every connected node, not only the sender,
                // and an empty list sends an empty payload.
                REQUEST_DOWNLOADS_PATH -> object : Thread() {
                    override fun run() {
                        val episodes = StorageUtil(App.getAppContext()).loadDownloadedEpisodes()
                        val sb = StringBuilder()
                        for (episode in episodes) {
                            sb.append(episode.url)
                            sb.append(">")
                        }
                        sendMessage(App.getAppContext(), DOWNLOADS_PATH, sb.toString().toByteArray())
                    }
                }.start()
                "/request_subscriptions" -> sendSubscriptions()
                UPDATE_PLAYED_PATH -> object : Thread() {
                    override fun run() {
                        val episodeInfo = String(data).split(">".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val episodeUrl = episodeInfo[0]
                        try {
                            // parseBoolean yields true only for "true" in any case; anything else
                            // counts as unplayed. A non-numeric position throws
                            // NumberFormatException, which is caught below, and nothing is stored.
                            val played = java.lang.Boolean.parseBoolean(episodeInfo[1])
                            val position = java.lang.Long.parseLong(episodeInfo[2])
                            val storageUtil = StorageUtil(App.getAppContext())
                            // check to make sure we need to update
                            val e = storageUtil.loadEpisode(episodeUrl)
                            // Writing only when played or position differs avoids saving the
                            // episode and refreshing its podcast for a value that is already
                            // current.
                            if (e != null && (e.played != played || e.currentPosition != position)) {
                                e.setPlayed(applicationContext, played)
                                e.currentPosition = position
                                StorageUtil(applicationContext).updateEpisode(e)
                                UpdateHelper.UpdatePodcasts(applicationContext, e)
                                Cat.d("Updated played of " + e.title)
                            }
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }

                    }
                }.start()
                UPDATE_ALL_PLAYED -> object : Thread() {
                    override fun run() {
                        // Expects "title>played" from sendUpdatePlayedAll, split at the last ">"
                        // so a title holding ">" stays whole. Only the first podcast whose title
                        // matches is changed.
                        val info = String(data)
                        // Example: "My Show>true" gives title "My Show" and played = true.
                        val podcastTitle = info.substringBeforeLast(">")
                        val played = java.lang.Boolean.parseBoolean(info.substringAfterLast(">"))
                        for (podcast in loadPodcasts()!!) {
                            if (podcast.getTitle() == podcastTitle) {
                                podcast.setAllPlayed(played, false)
                                break
                            }
                        }
                    }
                }.start()
                // The same episode-URL payload is turned into a start request for DownloadService;
                // PLAY_EPISODE_PATH below does the same for MediaPlayerService with its own
                // action.
                DOWNLOAD_EPISODE_PATH -> {
                    val episode = getEpisodeFromInfo(String(data))
                    if (episode != null) {
                        val download = Intent(App.getAppContext(), DownloadService::class.java)
                        download.action = "com.lantetor.navcasts.ACTION_START"
                        download.putExtra("com.lantetor.navcasts.episode", episode)
                        App.getAppContext().startService(download)
                    }
                }
                PLAY_EPISODE_PATH -> {
                    val episode = getEpisodeFromInfo(String(data))
                    if (episode != null) {
                        val playerIntent = Intent(App.getAppContext(), MediaPlayerService::class.java)
                        playerIntent.action = "com.lantetor.navcasts.start_episode"
                        playerIntent.putExtra("com.lantetor.navcasts.episode", episode)
                        App.getAppContext().startService(playerIntent)
                    }
                }
                "/receive_subscriptions" -> {
                    Cat.d("Got subscriptions")
                    try {
                        // The received OPML is always written to the same cache file,
                        // "backups/NavCasts Backup.xml", so each import replaces the previous one.
                        val dir = File(App.getAppContext().cacheDir, "backups")
                        dir.mkdirs()
                        // Basically this is the place where the backup files are stored.
                        val outFile = File(dir, "NavCasts Backup.xml")
                        // The authority must match a FileProvider declared for this app that
                        // covers this cache directory; otherwise getUriForFile throws
                        // IllegalArgumentException.
                        val uri = FileProvider.getUriForFile(App.getAppContext(),
                                "com.lantetor.fileprovider", outFile)
                        App.getAppContext().grantUriPermission(App.getAppContext().packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        Cat.d("Set read/write permission to uri " + uri)
                        // Mode "rwt" opens the file for read and write and truncates it, so no
                        // bytes from an older, longer backup remain.
                        val pfd = contentResolver.openFileDescriptor(uri, "rwt")
                        if (pfd != null) {
                            // Write data into the OPML file
                            pfd.use {
                                val fileOutputStream = FileOutputStream(it.fileDescriptor)
                                fileOutputStream.write(data)
                                val service = Intent(applicationContext, SyncService::class.java)
                                service.action = SyncService.ACTION_IMPORT
                                service.data = uri
                                Cat.d("Starting sync service")
                                startService(service)
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
        }).start()
    }

    /**
     * Handles the data-item form of the same updates. Fields arrive typed under the *_KEY
     * constants, so no string splitting is needed. Each matching event starts its own thread, and
     * unknown paths are ignored.
     */
    override fun onDataChanged(dataEventBuffer: DataEventBuffer?) {
        for (event in dataEventBuffer!!) {
            val item = event.dataItem
            val uri = item.uri
            val path = uri.path
            val dataMapItem = DataMapItem.fromDataItem(item)
            val dataMap = dataMapItem.dataMap
            when (path) {
                UPDATE_PLAYED_PATH -> object : Thread() {
                    override fun run() {
                        // These keys are the ones written by sendUpdatePlayed.
                        val episodeUrl = dataMap.getString(EPISODE_URL_KEY)
                        val played = dataMap.getBoolean(EPISODE_PLAYED_KEY)
                        val position = dataMap.getLong(EPISODE_POSITION_KEY)
                        val storageUtil = StorageUtil(App.getAppContext())
                        // check to make sure we need to update
                        val e = storageUtil.loadEpisode(episodeUrl)
                        // Same rule as in the message branch: storage is touched only when played
                        // or position changed.
                        if (e != null && (e.played != played || e.currentPosition != position)) {
                            e.setPlayed(applicationContext, played)
                            e.currentPosition = position
                            StorageUtil(applicationContext).updateEpisode(e)
                            UpdateHelper.UpdatePodcasts(applicationContext, e)
                            Cat.d("Updated played of " + e.title)
                        }
                    }
                }.start()
                SUBSCRIBE_PATH -> object : Thread() {
                    override fun run() {
                        val url = dataMap.getString(PODCAST_FEED_KEY)
                        val service = Intent(applicationContext, SyncService::class.java)
                        service.action = SyncService.ACTION_SUBSCRIBE
                        service.putExtra(SyncService.EXTRA_FEED, url)
                        startService(service)
                    }
                }.start()
                UNSUBSCRIBE_PATH -> object : Thread() {
                    override fun run() {
                        val url = dataMap.getString(PODCAST_FEED_KEY)
                        val service = Intent(applicationContext, SyncService::class.java)
                        service.action = SyncService.ACTION_UNSUBSCRIBE
                        service.putExtra(SyncService.EXTRA_FEED, url)
                        startService(service)
                    }
                }.start()
            }
        }
    }


    /**
     * Resends every episode waiting in the sync queue. sendUpdatePlayed removes an episode from
     * the queue when its message succeeds and adds it again on failure, so entries stay until a
     * send succeeds.
     */
    override fun onConnected(bundle: Bundle?) {
        object : Thread() {
            override fun run() {
                for (episode in SettingsUtil.syncedEpisodesQueue) {
                    episode.getPodcast(object : Episode.OnPodcastLoaded {
                        override fun onLoaded(podcast: Podcast) {
                            sendUpdatePlayed(episode)
                        }
                    })
                }
            }
        }.start()
    }

    /**
     * A suspended connection is ignored; queued updates wait for the next onConnected.
     */
    override fun onConnectionSuspended(i: Int) {

    }

    /**
     * A failed connection is ignored, and the queue stays as it is.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    /**
     * Sends one message on a thread-pool thread. strings[0] is the path. The context is held only
     * weakly, so if it has been collected before doInBackground runs, nothing is sent.
     */
    private class SendMessageAsyncTask internal constructor(context: Context, private val bytes: ByteArray) : AsyncTask<String, Void, Void>() {
        private val contextWeakReference: WeakReference<Context> = WeakReference(context)

        override fun doInBackground(vararg strings: String): Void? {
            val context = contextWeakReference.get()
            context?.let {
                val path = strings[0]
                sendMessage(context, path, bytes)
            }
            return null
        }
    }

    /**
     * Sending helpers that the rest of the app can call without a service instance.
     */
    companion object {

        // Wearable Paths
        const val UPDATE_PLAYED_PATH = "/update_played"
        const val UPDATE_ALL_PLAYED = "/update_all_played"
        const val SUBSCRIBE_PATH = "/subscribe"
        const val UNSUBSCRIBE_PATH = "/unsubscribe"
        const val DOWNLOAD_EPISODE_PATH = "/download_episode"
        const val PLAY_EPISODE_PATH = "/play_episode"
        const val REQUEST_DOWNLOADS_PATH = "/request_downloads"
        const val DOWNLOADS_PATH = "/downloaded_episodes"

        /**
         * Despite its text, this key holds the episode URL in the data map, as sendUpdatePlayed
         * writes it.
         */
        const val EPISODE_URL_KEY = "com.lantetor.navcasts.episode_title_key"
        const val EPISODE_POSITION_KEY = "com.lantetor.navcasts.episode_position_key"
        const val EPISODE_PLAYED_KEY = "com.lantetor.navcasts.episode_played_key"
        const val PODCAST_FEED_KEY = "com.lantetor.navcasts.podcast_feed_key"

        /**
         * Pushes an episode's played flag and position to each connected node twice: as a message
         * parsed by the UPDATE_PLAYED_PATH branch of onMessageReceived, and as a data item read by
         * onDataChanged. The episode must not be null. The send runs only after the podcast loads.
         */
        fun sendUpdatePlayed(episode: Episode?) {
            Thread(Runnable {
                episode!!.getPodcast(object : Episode.OnPodcastLoaded {
                    override fun onLoaded(podcast: Podcast) {
                        val updateText = episode.url + ">" + episode.played + ">" + episode.currentPosition
                        val client = Wearable.getMessageClient(App.getAppContext())
                        val dataClient = Wearable.getDataClient(App.getAppContext())
                        val nodeClient = Wearable.getNodeClient(App.getAppContext())
                        val connectionTask = nodeClient.connectedNodes
                        try {
                            val nodes = Tasks.await(connectionTask)
                            for (node in nodes) {
                                // A failed message queues the episode for replay in onConnected,
                                // and a successful one removes it from the queue.
                                client.sendMessage(node.id, UPDATE_PLAYED_PATH, updateText.toByteArray()).addOnFailureListener { e -> SettingsUtil.addPlayedSyncToQueue(episode) }.addOnSuccessListener { integer -> SettingsUtil.removePlayedSyncToQueue(episode) }
                                // The request is built from the same path on every loop pass, so
                                // each pass puts the same data item again with the same contents.
                                val mapRequest = PutDataMapRequest.create(UPDATE_PLAYED_PATH)
                                mapRequest.dataMap.putString(EPISODE_URL_KEY, episode.url)
                                mapRequest.dataMap.putBoolean(EPISODE_PLAYED_KEY, episode.played)
                                mapRequest.dataMap.putLong(EPISODE_POSITION_KEY, episode.currentPosition)
                                dataClient.putDataItem(mapRequest.asPutDataRequest())
                            }
                        } catch (e: ExecutionException) {
                            e.printStackTrace()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                    }
                })

            }).start()
        }

        /**
         * Payload "title>played" matches the UPDATE_ALL_PLAYED branch, which splits it at the last
         * ">". A null podcast sends nothing.
         */
        fun sendUpdatePlayedAll(podcast: Podcast?, played: Boolean) {
            if (podcast != null) {
                val updateText = podcast.getTitle() + ">" + played
                sendMessage(App.getAppContext(), UPDATE_ALL_PLAYED, updateText.toByteArray())
            }
        }

        fun sendSubscription(context: Context, podcast: Podcast) {
            // A podcast with no feed sends an empty payload, which the receiver still passes to
            // SyncService as an empty feed.
            val feed = podcast.podcastFeed ?: ""
            sendMessage(context, SUBSCRIBE_PATH, feed.toByteArray())
        }

        fun sendUnsubscribe(context: Context, podcast: Podcast) {
            val feed = podcast.podcastFeed ?: ""
            sendMessage(context, UNSUBSCRIBE_PATH, feed.toByteArray())
        }

        /**
         * Fire-and-forget send to every connected node. Failures are only logged, and with no
         * connected nodes nothing is sent. Using applicationContext keeps the caller's context out
         * of the thread.
         */
        private fun sendMessage(context: Context, path: String, bytes: ByteArray?) {
            Thread(Runnable {
                val client = Wearable.getMessageClient(context.applicationContext)
                val connectionTask = Wearable.getNodeClient(context.applicationContext).connectedNodes
                try {
                    val nodes = Tasks.await(connectionTask)
                    for (node in nodes) {
                        client.sendMessage(node.id, path, bytes).addOnFailureListener { e -> Cat.e(e.message) }
                    }
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }).start()
        }

        fun sendPlay(context: Context, episode: Episode) {
            sendMessage(context, PLAY_EPISODE_PATH, episode.url.toByteArray())
        }

        fun sendDownload(context: Context, episode: Episode) {
            sendMessage(context, DOWNLOAD_EPISODE_PATH, episode.url.toByteArray())
        }

        /**
         * The "request" bytes only need to be non-null to pass the receiver's check. The receiver
         * answers by sending its OPML export back on "/receive_subscriptions".
         */
        fun SendSubscriptionRequest(context: Context) {
            SendMessageAsyncTask(context, "request".toByteArray()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/request_subscriptions")
        }

    }
}
