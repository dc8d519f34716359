/*
 * Runs background podcast-library jobs that other components request by starting this service with
 * an action Intent. An import copies an OPML document from a content URI into a local file, parses
 * its outline entries and stores every feed not already saved. A subscribe checks for a network,
 * then runs a serial AsyncTask that parses the feed and hands it to the main thread. There Glide
 * loads the artwork, and a worker thread extracts colours, builds a Podcast, stores it if it is
 * new and broadcasts UPDATE_PODCASTS. An unsubscribe deletes matching stored podcasts on its own
 * thread, and the task and its image callbacks share the task's podcastFeed field and its
 * companion fields.
 */
package com.lantetor.navcastslibrary.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.example.navcastslibrary.R
import com.lantetor.navcastslibrary.exceptions.InvalidFeedException
import com.lantetor.navcastslibrary.exceptions.MalformedFeedException
import com.lantetor.navcastslibrary.model.Podcast
import com.lantetor.navcastslibrary.model.PodcastFeed
import com.lantetor.navcastslibrary.utils.ClassHelper
import com.lantetor.navcastslibrary.utils.IDHelper
import com.lantetor.navcastslibrary.utils.StorageUtil
import com.lantetor.navcastslibrary.utils.UpdateHelper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import kotlin.io.readText

import mkaflowski.mediastylepalette.MediaNotificationProcessor

import net.vrallev.android.cat.Cat

import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.SAXException

/**
 * A started service only: every job runs off the main thread on its own Thread, an AsyncTask or a
 * Glide callback, so onStartCommand returns at once.
 */
class SyncService : Service() {

    /**
     * Returning null refuses binding, so callers can only reach this service through startService
     * intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * The Intent can be null when the system restarts the service after killing its process, so
     * both the intent and its action are checked before dispatching.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {

            if (intent.action != null) {
                when (intent.action) {
                    ACTION_IMPORT -> {
                        // The OPML location is read from the intent's data URI; an import intent
                        // without data is ignored.
                        val uri = intent.data
                        if (uri != null) {
                            importPodcasts(uri)
                        }
                    }
                    ACTION_UPDATE -> {}
                    ACTION_SUBSCRIBE -> {
                        // A subscribe intent without the feed extra is ignored rather than started
                        // with a missing URL.
                        val feed = intent.getStringExtra(
                            EXTRA_FEED
                        )
                        if (feed != null) {
                            subscribe(feed)
                        }
                    }

                    ACTION_UNSUBSCRIBE -> unsubscribe(
                        intent.getStringExtra(
                            EXTRA_FEED
                        )
                    )
                }
            }
        }
        // Returns the base Service's default start mode, so restart behaviour is whatever the
        // framework default is.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The task takes a list of URLs, so the single feed is wrapped in a one-element list.
     */
    private fun subscribe(feed: String){
        val feeds = ArrayList<String>()
        feeds.add(feed)

        //get the current connectivity manager
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // A null active network means no connection; the subscription is then dropped silently
        // with no retry.
        if(connectivityManager.activeNetworkInfo != null){
            val podcastFeedTask = LoadPodcastFromFeedTask(this)
            // SERIAL_EXECUTOR runs tasks one after another in submission order, so several
            // subscribe intents never parse feeds at the same time.
            podcastFeedTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, feeds)
        }
    }

    private fun unsubscribe(feed: String?){
        // onStartCommand runs on the main thread, so loading and deleting stored podcasts is moved
        // to a separate thread.
        object: Thread(){
            override fun run() {
                val storageUtil = StorageUtil(applicationContext)

                val podcasts = StorageUtil(applicationContext).load()

                // Every stored podcast whose feed string equals the given one is deleted, so
                // duplicates of the same feed all go.
                for (podcast in podcasts){
                    if(podcast.podcastFeed == feed){
                        storageUtil.DeletePodcast(podcast)
                    }
                }
            }
        }.start()
    }

    private fun importPodcasts(uri: Uri){
        Thread(Runnable {
            val dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            try {
                // Each import writes to the same file name, so only the latest imported document
                // is kept on disk.
                val file = File(dir, "last_restore.opml")

                val inputStream = contentResolver.openInputStream(uri)

                if(inputStream != null){
                    // The whole stream is read into memory and then written out; both streams are
                    // closed by use even if a write fails.
                    val bytes = inputStream.use { it.readBytes() }
                    FileOutputStream(file).use { it.write(bytes) }

                    Cat.d("Got file with directory " + file.absolutePath)

                    Cat.d(file.readText())

                    val documentBuilderFactory = DocumentBuilderFactory.newInstance()
                    // keep the parser from resolving external entities
                    try {
                        // If the parser rejects either feature, the ParserConfigurationException
                        // is swallowed and parsing continues with the parser's defaults.
                        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    } catch (e: ParserConfigurationException) {
                        // not supported by this parser
                    }
                    val documentBuilder = documentBuilderFactory.newDocumentBuilder()

                    val document = documentBuilder.parse(file)
                    // normalize merges adjacent text nodes so the tree has a predictable shape
                    // before it is searched.
                    document.documentElement.normalize()

                    // getElementsByTagName matches outline elements at any depth in document
                    // order, so feeds nested under category outlines are found; outlines without
                    // xmlUrl are skipped below.
                    val nodeList = document.getElementsByTagName("outline")

                    Cat.d("Got node list with length " + nodeList.length)

                    val feeds = ArrayList<Array<String>>()

                    // Loaded once before the loop, so new feeds are compared only against podcasts
                    // stored before this import began.
                    val currentPodcasts = StorageUtil(applicationContext).load()

                    for (i in 0 until nodeList.length){
                        val nextNode = nodeList.item(i)

                        if(nextNode.nodeType == Node.ELEMENT_NODE){
                            val nextElement = nextNode as Element
                            if(nextElement.hasAttribute("xmlUrl")) {

                                val nextFeed = nextElement.getAttribute("xmlUrl")

                                var foundMatch = false

                                // Linear scan over stored podcasts; one equal podcastFeed string
                                // is enough to skip this outline.
                                for (i2 in 0 until currentPodcasts.size){
                                    if(currentPodcasts[i2].podcastFeed == nextFeed){
                                        foundMatch = true
                                    }
                                }

                                if(!foundMatch) {
                                    // The title stays empty when the outline has no text
                                    // attribute.
                                    var nextTitle = ""
                                    if (nextElement.hasAttribute("text")) {
                                        nextTitle = nextElement.getAttribute("text")
                                    }

                                    val nextURL = nextElement.getAttribute("xmlUrl")

                                    // Stored as [title, url]; the loop below reads them back by
                                    // index 0 and 1.
                                    val feedInfo = arrayOf(nextTitle, nextURL)

                                    feeds.add(feedInfo)
                                }
                            }
                        }
                    }

                    for(nextFeed in feeds){
                        val newPodcast = Podcast(nextFeed[0], nextFeed[1])
                        StorageUtil(this).updatePodcast(newPodcast)
                        // Stores the podcast and calls UpdateHelper once per new feed, so an
                        // import of three new feeds makes three UpdatePodcasts calls.
                        UpdateHelper.UpdatePodcasts(this, null)
                        Cat.d("Added podcast " + nextFeed[0])
                    }
                }
            }catch (e: ParserConfigurationException){
                // Parsing finishes before the storing loop starts, so a document that fails to
                // parse or read adds no podcasts.
                Cat.e("Could not parse backup")
                e.printStackTrace()
            }catch (e: IOException){
                Cat.e("Could not parse backup")
                e.printStackTrace()
            }catch (e: SAXException){
                Cat.e("Could not parse backup")
                e.printStackTrace()
            }
        }).start()
    }

    private fun forceRefresh(){
        // Starts BackgroundSyncService with a bare Intent carrying no action or extras.
        val intent = Intent(applicationContext, BackgroundSyncService::class.java)
        applicationContext.startService(intent)
    }

    private fun createNotification(){

        //create a unique notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O; IMPORTANCE_MIN keeps this sync
            // notice as unobtrusive as the system allows.
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "NavCasts Background Sync", NotificationManager.IMPORTANCE_MIN)
            (getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager).createNotificationChannel(channel)
        }

        val notificationIntent = Intent(this, ClassHelper.GetMainActivityClass())
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens the main
        // activity, updating its extras each time.
        val contentIntent = PendingIntent.getActivity(this, 0,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // setProgress(0, 0, true) shows an indeterminate bar, and setOngoing keeps the user from
        // swiping the notice away while syncing.
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentIntent(contentIntent)
            .setContentTitle("Syncing Updates")
            .setContentText("Navcasts is syncing updates between devices")
            .setOngoing(true)
            .setColor(ContextCompat.getColor(this, R.color.vibrant))
            .setProgress( 0, 0, true)
            .setSmallIcon(R.drawable.ic_sync_black_24dp)

        val notification = notificationBuilder.build()

        // Promotes the service to the foreground using the fixed NOTIFICATION_ID, so repeated
        // calls replace one notification.
        startForeground(NOTIFICATION_ID,notification)
    }

    private fun dismissNotification(){
        // Passing true also removes the foreground notification.
        stopForeground(true)
    }

    /**
     * Parses feed URLs in the background and publishes each parsed PodcastFeed to the main thread.
     * It holds the service only through a WeakReference, so a running task does not keep a
     * destroyed service alive.
     */
    private class LoadPodcastFromFeedTask(syncService: SyncService): AsyncTask<ArrayList<String>, PodcastFeed, Void>() {

        private val syncServiceWeakReference: WeakReference<SyncService> = WeakReference(syncService)
        /**
         * Holds the most recently parsed feed; it is written in doInBackground and read later by
         * the Glide callback and its worker thread.
         */
        var podcastFeed: PodcastFeed? = null
        var storageUtil: StorageUtil? = null

        /**
         * Companion fields are shared by every instance of this task, not kept per task.
         */
        companion object {
            var currentPodcasts: ArrayList<Podcast>? = null
            private var thisPodcastFeed: PodcastFeed? = null
        }

        /**
         * Only the first list argument is used; every URL in it is processed in order.
         */
        override fun doInBackground(vararg strings: ArrayList<String>): Void? {
            // get a reference to the service if it is still there
            val feeds: ArrayList<String> = strings[0]

            val service = syncServiceWeakReference.get()
            // If the service has already been collected, no feed is parsed at all.
            if(service != null){
                for (nextFeed in feeds ) {
                    try {
                        podcastFeed = PodcastFeed(URL(nextFeed))
                        // publishProgress hands the parsed feed to onProgressUpdate on the main
                        // thread; a URL that throws is logged and skipped while later URLs
                        // continue.
                        this.publishProgress(podcastFeed)

                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    } catch (e: InvalidFeedException) {
                        e.printStackTrace()
                    } catch (e: MalformedFeedException) {
                        e.printStackTrace()
                    }
                }
            }

            return null
        }

        override fun onProgressUpdate(vararg values: PodcastFeed) {
            //get a context
            val service = syncServiceWeakReference.get()

            if(service != null){
                thisPodcastFeed = values[0]
                //if we got a feed then download its image before proceeding
                if(thisPodcastFeed != null){
                    try {
                        // submit() loads the artwork as a Bitmap without a view target; the
                        // podcast is only built once the bitmap arrives.
                        Glide.with(service)
                            .asBitmap()
                            .load(podcastFeed!!.imageURL.toString())
                            .addListener(object : RequestListener<Bitmap> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // On failure nothing is stored, so a feed whose artwork cannot
                                    // load is not subscribed; false lets Glide carry on with its
                                    // normal failure handling.
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Bitmap,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Loading stored podcasts and extracting a palette are kept
                                    // off the callback's thread by running them on a new Thread.
                                    Thread(Runnable {
                                        storageUtil = StorageUtil(service)
                                        currentPodcasts = storageUtil!!.load()

                                        val imageProcessor =
                                            MediaNotificationProcessor(
                                                service,
                                                resource
                                            )
                                        // The artwork's background colour and primary text colour
                                        // become the podcast's two theme colours.
                                        val backgroundColor = imageProcessor.backgroundColor
                                        val accentColor = imageProcessor.primaryTextColor
                                        // Prefers the iTunes image string and falls back to the
                                        // feed's image URL when it is null.
                                        val imageString: String = podcastFeed!!.iTunesInfo.imageString ?: podcastFeed!!.imageURL.toString()
                                        try {
                                            //create the new podcast
                                            val newPodcast = Podcast(
                                                IDHelper.getUniqueID(),
                                                podcastFeed!!.title,
                                                podcastFeed!!.iTunesInfo.author ?: "",
                                                podcastFeed!!.description,
                                                imageString,
                                                imageString,
                                                imageString,
                                                podcastFeed!!.feedURL.toString(),
                                                ArrayList(),
                                                backgroundColor,
                                                accentColor,
                                                false
                                            )

                                            // Compared against the freshly loaded list, so
                                            // subscribing to an already stored feed changes
                                            // nothing and sends no broadcast.
                                            if (!newPodcast.foundMatch(currentPodcasts!!)) {
                                                currentPodcasts!!.add(newPodcast)
                                                storageUtil!!.updatePodcast(newPodcast)
                                                // The broadcast is sent only after a new podcast is
                                                // stored, telling listeners to reload the library.
                                                service.sendBroadcast(
                                                    Intent(
                                                        UPDATE_PODCASTS
                                                    )
                                                )
                                            }

                                        } catch (e: MalformedFeedException) {
                                            e.printStackTrace()
                                        }
                                    }).start()
                                    // Returning false lets Glide finish delivering the resource as
                                    // usual.
                                    return false
                                }
                            }).submit()
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Runs on the main thread once every URL is parsed, which can be before the image
         * callbacks have stored their podcasts.
         */
        override fun onPostExecute(aVoid: Void?) {
            val service = syncServiceWeakReference.get()
            if(service != null)
                service.dismissNotification()
        }
    }

    companion object{


        /**
         * Action strings recognised by onStartCommand; callers must use these exact values.
         */
        val ACTION_IMPORT = "com.lantetor.navcasts.action_import"

        val ACTION_UPDATE = "com.lantetor.navcasts.action_update"

        val ACTION_SUBSCRIBE = "com.lantetor.navcasts.action_subscribe"

        val ACTION_UNSUBSCRIBE = "com.lantetor.navcasts.action_unsubscribe"

        val EXTRA_URI = "com.lantetor.navcasts.extra_uri"

        val EXTRA_FEED = "com.lantetor.navcasts.extra_feed"

        /**
         * Broadcast action sent each time a subscription stores a new podcast.
         */
        val UPDATE_PODCASTS = "com.lantetor.navcasts.UPDATE_PODCASTS"

        /**
         * A fixed ID makes every foreground notification from this service replace the previous
         * one.
         */
        private val NOTIFICATION_ID = 784531315

        private val NOTIFICATION_CHANNEL_ID = "com.lantetor.navcasts.notification_channel_device_sync"
    }

}
