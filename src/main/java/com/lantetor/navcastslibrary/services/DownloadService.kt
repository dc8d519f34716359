/*
 * Runs podcast episode downloads as an Android service on top of one Fetch instance that uses an
 * OkHttp downloader and allows a single download at a time. Intents with start, cancel, retry and
 * remove-completed actions arrive in onStartCommand, which builds a file path under
 * Podcasts/<podcast>/ on external storage and queues the episode with Fetch. Fetch then calls the
 * FetchListener methods here, which update the stored episode through StorageUtil, broadcast
 * progress and refresh one shared foreground notification. That notification's builder and the
 * last shown episode id are kept in fields. checkForCancel stops the service once no download is
 * active, and onDestroy tears down Fetch and the Wi-Fi request made in onCreate.
 */
package com.lantetor.navcastslibrary.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.navcastslibrary.R
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import com.lantetor.navcastslibrary.model.Episode
import com.lantetor.navcastslibrary.utils.ClassHelper
import com.lantetor.navcastslibrary.utils.IDHelper
import com.lantetor.navcastslibrary.utils.StorageUtil
import com.lantetor.navcastslibrary.utils.UpdateHelper
import net.vrallev.android.cat.Cat
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Acts as both the started service and Fetch's listener, so every Fetch event for the shared
 * instance is handled here. onBind returns null, so callers reach it only through startService
 * intents and hear back through the UPDATE_PROGRESS and DOWNLOAD_STARTED broadcasts.
 */
class DownloadService : Service(), FetchListener {

    companion object {

        /**
         * ACTION_START, ACTION_CANCEL, ACTION_RETRY and REMOVE_COMPLETED are matched in
         * onStartCommand. UPDATE_PROGRESS and DOWNLOAD_STARTED are actions this service
         * broadcasts.
         */
        const val UPDATE_PODCASTS = "com.lantetor.navcasts.UPDATE_PODCASTS"
        const val UPDATE_PROGRESS = "com.lantetor.navcasts.UPDATE_PROGRESS"
        const val ACTION_START = "com.lantetor.navcasts.ACTION_START"
        const val ACTION_CANCEL  = "com.lantetor.navcasts.ACTION_CANCEL"
        const val ACTION_RESUME  = "com.lantetor.navcasts.ACTION_RESUME"
        const val ACTION_PAUSE  = "com.lantetor.navcasts.ACTION_PAUSE"
        const val ACTION_RETRY  = "com.lantetor.navcasts.ACTION_RETRY"
        const val DOWNLOAD_STARTED = "com.lantetor.navcasts.DOWNLOAD_STARTED"
        private const val STARTING_NOTIFICATION = "com.lantetor.navcasts.STARTING_NOTIFICATION"
        private const val UPDATE_NOTIFICATION = "com.lantetor.navcasts.UPDATE_NOTIFICATION"
        private const val DISMISS_NOTIFICATION = "com.lantetor.navcasts.DISMISS_NOTIFICATION"
        private const val DOWNLOAD_FAILED ="com.lantetor.navcasts.DOWNLOAD_FAILED"
        const val REMOVE_COMPLETED = "com.lantetor.navcasts.REMOVE_COMPLETED"
        /**
         * Fixed foreground notification id, so each startForeground call replaces the same
         * notification instead of adding another.
         */
        private const val DOWNLOADING_ID = 1545644567
        /**
         * Set on every request that startDownload queues. String.hashCode is deterministic, so the
         * value is the same on every run.
         */
        internal val GROUP_ID = "NavCastsGroup".hashCode()
        private val NOTIFICATION_CHANNEL_ID = "nav_casts"

        /**
         * Assigned in initFetch during onCreate. Reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var fetch: Fetch

    }

    /**
     * One counter shared by all downloads. onError raises it and resets it when reporting, and
     * onStarted also resets it.
     */
    private var failCount = 0
    /**
     * Kept so onDestroy can unregister the Wi-Fi request. It stays null if requestNetwork threw.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Builds the OkHttp client and Fetch configuration, stores the result in the companion's fetch
     * and registers this service as listener. With a concurrent limit of 1, queued episodes
     * download one after another. enableRetryOnNetworkGain lets Fetch pick waiting downloads up
     * again when a network returns.
     */
    private fun initFetch(){
        val okHttpClient = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        val fetchConfiguration = FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(1)
                .enableLogging(true)
                .setHttpDownloader(OkHttpDownloader(okHttpClient))
                .enableRetryOnNetworkGain(true)
                .setGlobalNetworkType(NetworkType.ALL)
                .build()

        fetch = Fetch.Impl.getInstance(fetchConfiguration)
        // Without this registration none of the listener callbacks below would run, and no
        // progress, completion or error would reach storage or the notification.
        fetch.addListener(this)
    }

    /**
     * Requests an unmetered Wi-Fi network with internet access. Once the system offers one, it
     * binds the whole process to it, so all of the app's sockets, not only Fetch's, use that
     * network until onDestroy unbinds it.
     */
    private fun lockWiFiToService(){
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback  = object: ConnectivityManager.NetworkCallback(){
            override fun onAvailable(network: Network) {
                // bindProcessToNetwork exists only from API 23. On older devices the request is
                // still made, but the process is not bound.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    connectivityManager.bindProcessToNetwork(network)
                }
            }
        }
        val networkRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
        // If requestNetwork throws IllegalArgumentException, the callback field stays null, and
        // onDestroy then has nothing to unregister.
        try {
            connectivityManager.requestNetwork(networkRequest, networkCallback)
            this.networkCallback = networkCallback
        }catch (e: IllegalArgumentException){
            e.printStackTrace()
        }

    }

    /**
     * The order matters. fetch must be set before onStartCommand reads it, and on Android O and
     * later the channel must exist before the first notification is posted.
     */
    override fun onCreate() {
        super.onCreate()
        lockWiFiToService()
        initFetch()
        createChannel()
    }

    /**
     * Dispatches on the intent action. An intent without an action, including the null intent a
     * sticky restart delivers, does nothing. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if(intent != null && intent.action != null){
            if(ACTION_START == intent.action){

                // Going to the foreground first means the service is already promoted before the
                // file work moves to a background thread.
                showNotification()
                // The episode arrives as a Parcelable under the same key that ACTION_RETRY reads
                // as an Int. If it is missing, only the "Starting Download" notification appears.
                val episode = intent.getParcelableExtra<Episode>("com.lantetor.navcasts.episode")

                if(episode != null){
                    startDownload(episode)
                }

            }else if(ACTION_CANCEL == intent.action){
                val episode = intent.getParcelableExtra<Episode>("com.lantetor.navcasts.episode")

                // The notification's Cancel button sends no extra, so pressing it cancels every
                // download.
                if(episode == null){
                    fetch.cancelAll()
                }else{
                    var foundOne = false
                    // getDownloads answers asynchronously, so foundOne is read only inside the
                    // callback. If no entry carries this episode id, everything is cancelled
                    // instead.
                    fetch.getDownloads{
                        for(download in it){
                            if(download.identifier == episode.id.toLong()){
                                fetch.cancel(download.id)
                                foundOne = true
                            }
                        }
                        if(!foundOne){
                            fetch.cancelAll()
                        }
                    }
                }
                // Runs before the asynchronous cancels have necessarily taken effect. onCancelled
                // calls it again for each cancelled entry, so the service stops once nothing is
                // active.
                checkForCancel()

            }else if(ACTION_RETRY == intent.action){
                showNotification()
                // An id of -1, from a missing extra or a null id in getRetryIntent, retries every
                // FAILED entry. Any other id retries the entry with that identifier whatever its
                // status.
                val episodeId = intent.getIntExtra("com.lantetor.navcasts.episode", -1)
                fetch.getDownloads {list ->
                    for(download in list){
                        if((episodeId == -1 && download.status == Status.FAILED) || episodeId.toLong() == download.identifier){
                            fetch.retry(download.id)
                        }
                    }
                }
            }else if(REMOVE_COMPLETED == intent.action){
                // Sent when the completed-downloads notification is dismissed. Removing COMPLETED
                // entries empties the list that showCompleted summarizes.
                if(!fetch.isClosed){
                    fetch.removeAllWithStatus(Status.COMPLETED)
                }
            }
        }

        return START_STICKY
    }

    /**
     * Builds the target path and marks the episode, then reads Fetch's current list to decide
     * whether to retry, report completion or enqueue. The work runs on a new thread and Fetch
     * answers through callbacks, so nothing is returned. Failures show up only as error
     * notifications.
     */
    private fun startDownload(episode : Episode) {

        // isNullOrBlank already covers null. A blank url gives an error with no episode id, so its
        // Retry button retries every failed download.
        if(episode.url != null && !episode.url.isNullOrBlank()){

            Thread(Runnable{


                if(createPodcastDirectory(episode)){
                    // Same folder as createPodcastDirectory plus the cleaned title and ".mp3". For
                    // example, podcast "Tom's Show" with title "Ep 1" gives
                    // <external>/Podcasts/Tom s Show/Ep 1.mp3.
                    val filePath = Environment.getExternalStorageDirectory().toString() +
                            File.separator + "Podcasts/"+
                            returnSafeString(episode.podcastTitle) + File.separator +
                            returnSafeString(episode.title) + ".mp3"

                    // These changes are written to storage only in the callback below, and only
                    // when Fetch holds no completed entry for this episode.
                    episode.setUri(filePath)
                    episode.setDownloadStatus(1)

                    val request = Request(episode.url, filePath)
                    request.groupId = GROUP_ID
                    // The identifier carries the episode id, which every listener callback uses to
                    // load the episode again. It is a Long and is narrowed back with toInt().
                    request.identifier = episode.id.toLong()

                    fetch.getDownloads { downloads ->
                        // A finished download keeps its stored status 4 and file.
                        if(downloads.none { it.identifier.toInt() == episode.id && it.status == Status.COMPLETED }){
                            StorageUtil(this).updateEpisode(episode)
                        }
                        var alreadyDownloading = false
                        // An entry that already exists for this episode is handled by status: a
                        // failed one is retried, a completed one reports 100 at once, and any
                        // other status goes through enqueue with the same request.
                        for(download in downloads){
                            if(download.identifier.toInt() == episode.id){
                                alreadyDownloading = true
                                if(download.status == Status.FAILED){
                                    fetch.retry(download.id)
                                }else if(download.status == Status.COMPLETED){
                                    sendUpdate(episode.id, 100)
                                }else{
                                    fetch.enqueue(request, {
                                        Cat.d("Queued download ${episode.title}")
                                        // downloads is the list read before this enqueue. The
                                        // notification switches to this episode when that list was
                                        // empty or every entry in it is DOWNLOADING. For example,
                                        // [DOWNLOADING, QUEUED] keeps the current title.
                                        if(downloads.isEmpty()){
                                            showNotification(episode.id)
                                        }else{

                                            var addNew = true
                                            for(update in downloads){
                                                if(update.status != Status.DOWNLOADING){
                                                    addNew = false
                                                }
                                            }

                                            if(addNew){
                                                showNotification(episode.id)
                                            }
                                        }
                                    }, {
                                        //show unable to queue notification
                                        showErrorNotification(it.name, episode.id)
                                    })
                                }
                            }
                        }
                        if(!alreadyDownloading){
                            // Path for episodes Fetch does not know yet. The nested callback
                            // checks the downloads list captured before the enqueue, using the
                            // same rule as above.
                            fetch.enqueue(request, {
                                Cat.d("Queued download ${episode.title}")
                                fetch.getDownloads {
                                    if(downloads.isEmpty()){
                                        showNotification(episode.id)
                                    }else{

                                        var addNew = true
                                        for(update in downloads){
                                            if(update.status != Status.DOWNLOADING){
                                                addNew = false
                                            }
                                        }

                                        if(addNew){
                                            showNotification(episode.id)
                                        }
                                    }
                                }
                            }, {
                                //show unable to queue notification
                                showErrorNotification(it.name, episode.id)
                            })
                        }
                    }
                }else{
                    //show unable to create directory
                    showErrorNotification("Unable to create directory. Check NavCasts Storage Permission.", episode.id)

                }
            }).start()
        }else{
            showErrorNotification("Didn't find episode", null)
        }
    }

    /**
     * Notification channels exist only from Android O. Creating a channel whose id already exists
     * does not add a second one. IMPORTANCE_LOW keeps the frequent progress updates silent.
     */
    private fun createChannel(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            val name = "Downloads"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
            val mNotificationManager =  getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.createNotificationChannel(mChannel)

        }
    }

    /**
     * Returns true when the podcast folder already exists or mkdirs created it. It returns false
     * when mkdirs fails, and startDownload then shows the storage permission error.
     */
    internal fun createPodcastDirectory(episode: Episode):Boolean{
        val filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "Podcasts/" + returnSafeString(episode.podcastTitle)
        val directory = File(filePath)

        return if(!directory.exists()){
            directory.mkdirs()
        }else{
            true
        }
    }

    // Replaces unsafe characters with spaces, collapses runs of spaces and limits the length to 100
    internal fun returnSafeString(string: String): String {
        // Only letters, digits, '.' and '-' survive, so "Tom's Show: Ep 1" becomes "Tom s Show  Ep
        // 1" here. The next line collapses it to "Tom s Show Ep 1". For file names, ".mp3" is
        // appended after this call, so the suffix is never cut off.
        var safe = Regex("[^a-zA-Z0-9.-]").replace(string, " ").trim { it <= ' ' }
        safe = Regex(" +").replace(safe, " ")
        if(safe.length > 100){
            safe = safe.substring(0, 100)
        }
        return safe
    }

    /**
     * One builder is reused for every progress update and created on first use. lastId is the
     * episode whose title was last requested, and -1 means none yet.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var lastId = -1

    /**
     * Updates the single foreground notification. Later calls with a new episode id load that
     * title on a separate thread while this call goes on to build, so a new title may appear only
     * on the next update.
     */
    private fun showNotification(episodeID: Int?, subtitle: String?, progress : String?){

        // The first call leaves lastId unchanged, so the next call with an episode id still loads
        // that episode's title.
        if(notificationBuilder == null){
            notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentIntent(getOpenIntent())
                    .setShowWhen(false)
                    .setColor(ContextCompat.getColor(this, R.color.vibrant))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("Starting Download")
                    .addAction(R.drawable.ic_clear_white_24dp, "Cancel", getCancelIntent())
        }else if(episodeID != null && episodeID != lastId){
            lastId = episodeID
            Thread(Runnable {
                try {
                    // If loadEpisode throws IllegalStateException, the previous title stays.
                    val episode: Episode = StorageUtil(this).loadEpisode(episodeID)
                    notificationBuilder!!.setContentTitle(episode.title)
                }catch (e: IllegalStateException){
                    e.printStackTrace()
                }
            }).start()
        }

        notificationBuilder!!.setContentText(subtitle)
        notificationBuilder!!.setSubText(progress)

        // A progress of "42%" becomes a determinate bar at 42 of 100. A null progress, or one
        // without "%", gives an indeterminate bar.
        if(progress != null && progress.contains("%")){
            val progValue = progress.replace("%", "").toInt()
            notificationBuilder!!.setProgress(100, progValue, false)
        }else{
            notificationBuilder!!.setProgress(0,0,true)

        }

        // Calling this with the same id both keeps the service in the foreground and replaces the
        // visible notification.
        startForeground(DOWNLOADING_ID, notificationBuilder!!.build())
    }

    /**
     * Checks every Fetch entry asynchronously. Any DOWNLOADING, QUEUED, ADDED or NONE entry keeps
     * the service alive, and the first one found sets the notification's episode. If there is
     * none, for example when all entries are COMPLETED, FAILED or CANCELLED, the service stops
     * itself and onDestroy follows.
     */
    private fun checkForCancel() {

        // Once Fetch is closed, as after onDestroy, nothing is checked and the service is not
        // stopped from here.
        if(!fetch.isClosed){
            var allDone = true
            var updateNotification = false

            fetch.getDownloads {
                for(download in it){
                    Cat.d("Checking download with status ${download.status}")
                    if(download.status == Status.DOWNLOADING ||
                            download.status == Status.QUEUED ||
                            download.status == Status.ADDED ||
                            download.status == Status.NONE){
                        allDone = false
                        if(!updateNotification){
                            updateNotification = true
                            showNotification(download.identifier.toInt())
                        }
                    }
                }

                if(allDone){
                    stopSelf()
                }
            }
        }
    }

    /**
     * These overloads pass null for whichever of episode id, subtitle and progress they omit.
     */
    private fun showNotification(episodeID: Int?, subtitle: String){
        showNotification(episodeID, subtitle, null)
    }

    private fun showNotification(subtitle: String){
        showNotification(null, subtitle, null)
    }

    private fun showNotification(episodeID: Int?){
        showNotification(episodeID, null, null)
    }

    private fun showNotification(){
        showNotification(null, null, null)
    }

    /**
     * Posts a separate notification under a new id from IDHelper, so errors do not replace one
     * another. Its Retry action targets the given episode, and null retries all failed downloads.
     * stopForeground(true) removes the progress notification but leaves the service running.
     */
    internal fun showErrorNotification(message: String, episodeID: Int?) {

        val newNotificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Download Error")
                .setContentText(message)
                .setSmallIcon(R.drawable.navcasts_icon)
                .setColor(ContextCompat.getColor(this, R.color.vibrant))
                .addAction(R.drawable.ic_forward_30_white_24dp, "Retry", getRetryIntent(episodeID))

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(IDHelper.getUniqueID(), newNotificationBuilder.build())

        stopForeground(true)

    }

    /**
     * Summarizes every COMPLETED entry Fetch still holds, not only the newest, until
     * REMOVE_COMPLETED clears them. For example, three entries give the title "3 Downloads
     * Completed" and three title lines. An episode missing from storage adds no title but can
     * still add a line break.
     */
    private fun showCompleted() {
        fetch.getDownloadsWithStatus(Status.COMPLETED){
            if(!it.isEmpty()){
                var message = "Download Completed"
                var text = ""
                if(it.size > 1){
                    message = "${it.size} Downloads Completed"
                }
                for(download in it){
                    // The index is used only to leave out the newline after the last title.
                    val index = it.indexOf(download)
                    val episode = StorageUtil(this).loadEpisode(download.identifier.toInt())
                    if(episode != null){
                        text += episode.title
                    }
                    if(index < it.size-1){
                        text += "\n"
                    }
                }
                val newNotificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(message)
                        .setContentText(text)
                        .setContentIntent(getOpenIntent())
                        .setDeleteIntent(getRemoveCompletedIntent())
                        .setSmallIcon(R.drawable.navcasts_icon)
                        .setColor(ContextCompat.getColor(this, R.color.vibrant))
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // A fixed id makes each new summary replace the previous one instead of stacking.
                notificationManager.notify(489621, newNotificationBuilder.build())
            }
        }

    }

    private fun getOpenIntent(): PendingIntent {
        // Tapping the notification opens the main activity class that ClassHelper returns.
        val resultIntent = Intent(this, ClassHelper.GetMainActivityClass())
        return PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun getCancelIntent(): PendingIntent {
        // This intent has no episode extra, so onStartCommand cancels all downloads when the
        // button is pressed.
        return PendingIntent.getService(this, 0, Intent(this, DownloadService::class.java).setAction(ACTION_CANCEL), PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun getRetryIntent(episodeID: Int?): PendingIntent {
        val intent = Intent(this, DownloadService::class.java)
        intent.action = ACTION_RETRY
        intent.putExtra("com.lantetor.navcasts.episode", episodeID)
        // Extras do not make PendingIntents distinct, so the episode id is the request code and
        // each episode's Retry keeps its own id. A null id is read back by getIntExtra as -1,
        // which retries every failed download.
        return PendingIntent.getService(this, episodeID ?: -1, intent  , PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun getRemoveCompletedIntent(): PendingIntent {
        val intent = Intent(this, DownloadService::class.java)
        intent.action = REMOVE_COMPLETED
        // Request code 2 keeps the remove-completed service intent apart from the Cancel intent,
        // which uses 0.
        return PendingIntent.getService(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onAdded(download: Download) {
        Cat.d("Added download ${download.file}")
    }

    /**
     * Runs once for each cancelled entry, including every entry that cancelAll hits, so a
     * cancel-all resets and removes each episode in turn.
     */
    override fun onCancelled(download: Download) {
        Cat.d("Cancelled download ${download.file}")
        Thread(Runnable {
            val episode = StorageUtil(this).loadEpisode(download.identifier.toInt())
            // Status 0 is written back before the Fetch entry is removed, unless the episode is
            // gone (its podcast unsubscribed). checkForCancel then stops the service if nothing
            // else is active.
            if(episode != null){
                episode.setDownloadStatus(0)
                StorageUtil(this).updateEpisode(episode)
                UpdateHelper.UpdatePodcasts(this, episode)
                sendUpdate(episode.id, 0)
            }
            if(!fetch.isClosed) {
                fetch.remove(download.id)
            }
            checkForCancel()
        }).start()
    }

    /**
     * Stores the file path from Fetch, marks the episode unplayed with status 4, broadcasts 100
     * and saves it. It then refreshes the completed summary, and checkForCancel stops the service
     * if this was the last active download.
     */
    override fun onCompleted(download: Download) {
        Cat.d("Completed download ${download.file}")
        Thread(Runnable {
            val episode = StorageUtil(this).loadEpisode(download.identifier.toInt())
            if(episode != null){
                episode.setUri(download.file)
                episode.setPlayed(this, false)
                episode.setDownloadStatus(4)
                sendUpdate(episode.id, 100)
                StorageUtil(this).updateEpisode(episode)
                UpdateHelper.UpdatePodcasts(this, episode)
            }
            showCompleted()
            checkForCancel()

        }).start()
    }

    override fun onDeleted(download: Download) {
        Cat.d("Deleted download ${download.file}")
    }

    override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {
    }

    /**
     * The 12th consecutive error is the first one reported. Calls 1 to 11 raise failCount from 0
     * to 11, and only the next call sees a value above 10, resets it and shows the error. The
     * reporting thread also runs checkForCancel.
     */
    override fun onError(download: Download, error: Error, throwable: Throwable?) {
        if(failCount > 10){
            failCount = 0
            Cat.d("Error download ${download.file}")
            Thread(Runnable {

                checkForCancel()

                showErrorNotification(error.name, download.identifier.toInt())

            }).start()
        }else{
            failCount++
        }
    }

    override fun onPaused(download: Download) {
        Cat.d("Paused download ${download.file}")
    }

    /**
     * An ETA of -1 leaves the subtitle empty. Otherwise only the largest whole unit is shown:
     * 5,400,000 ms truncates to "1 Hour", 90,000 ms to "1 Minute" and 900 ms to "0 Seconds".
     */
    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
        Cat.d("Progress download ${download.file} ${download.progress}")

        var timeLeft = ""

        if(etaInMilliSeconds != -1L){

            val seconds = TimeUnit.MILLISECONDS.toSeconds(etaInMilliSeconds)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(etaInMilliSeconds)
            val hours = TimeUnit.MILLISECONDS.toHours(etaInMilliSeconds)

            timeLeft = if(hours > 0){
                if(hours == 1L){
                    "$hours Hour"
                }else{
                    "$hours Hours"
                }
            }else if(minutes > 0){
                if(minutes == 1L){
                    "$minutes Minute"
                }else{
                    "$minutes Minutes"
                }
            }else{
                if(seconds == 1L){
                    "$seconds Second"
                }else{
                    "$seconds Seconds"
                }
            }
        }
        val progress = download.progress
        // Passing progress as text like "37%" makes showNotification draw a determinate bar. The
        // same number is broadcast for listeners.
        showNotification(download.identifier.toInt(),timeLeft, progress.toString()+ "%")
        sendUpdate(download.identifier.toInt(), progress)
    }

    /**
     * Broadcasts the episode id with a value from 0 to 100. onCancelled sends 0 and completion
     * sends 100. The intent names no package, so any receiver registered for the action gets it.
     */
    internal fun sendUpdate(episodeID: Int, progress: Int){
        val intent = Intent(UPDATE_PROGRESS)
        intent.putExtra("com.lantetor.navcasts.episode", episodeID)
        intent.putExtra("com.lantetor.navcasts.position", progress)
        sendBroadcast(intent)
    }

    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
        Cat.d("Queued download ${download.file} Waiting $waitingOnNetwork")
        // The queued episode is shown only while no title has been requested yet. Otherwise the
        // notification keeps showing the current download.
        if(lastId ==-1){
            showNotification(download.identifier.toInt())
        }
        fetch.getDownloads {
            Cat.d("Adding to queue with downloads ${it.size}")
        }
    }

    override fun onRemoved(download: Download) {
        Cat.d("Removed download ${download.file}")
    }

    override fun onResumed(download: Download) {
        Cat.d("Resumed download ${download.file}")
        showNotification(download.identifier.toInt())
    }

    /**
     * failCount is reset here, so errors before a successful start do not count toward the next
     * report. DOWNLOAD_STARTED carries the episode id under the same key as progress updates.
     */
    override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
        failCount = 0
        Cat.d("Started download ${download.file}")
        showNotification(download.identifier.toInt())
        sendBroadcast(Intent(DOWNLOAD_STARTED).putExtra("com.lantetor.navcasts.episode", download.identifier.toInt()))
    }

    override fun onWaitingNetwork(download: Download) {
        Cat.d("Waiting download ${download.file}")
        // The subtitle changes, and the null progress turns the bar indeterminate.
        showNotification(download.identifier.toInt(), "Waiting on network")
    }

    /**
     * Cancels and removes every Fetch entry before closing it, so queued downloads do not outlive
     * the service. It then releases the Wi-Fi request and unbinds the process, so the app's
     * traffic goes back to the default network.
     */
    override fun onDestroy() {
        super.onDestroy()
        fetch.cancelAll()
        fetch.removeAll()
        fetch.close()
        stopForeground(true)
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            connectivityManager.bindProcessToNetwork(null)
        }
    }

    override fun onBind(p0: Intent?): IBinder? {
        return null
    }
}
