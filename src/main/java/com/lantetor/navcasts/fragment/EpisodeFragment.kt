/*
 * Shows one episode's details, colours them from the episode and the theme, and runs its play,
 * queue, played-mark and download controls. The episode is supplied through setEpisode before the
 * view is built. onCreateView then fills the views with setContent, tints them with setColors,
 * wires the touch handlers with setActions and registers the two broadcast receivers. A download
 * tap runs onPermissionGranted, which either checks for a metered network and starts
 * DownloadService or hands the episode to DeleteTask. Progress broadcasts reload the episode from
 * storage and call updateDownloadProgress, which moves the bar on the UI thread and redraws the
 * download button from the episode's downloadStatus.
 */
package com.lantetor.navcasts.fragment

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.Network
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.text.HtmlCompat
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment

import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.lantetor.navcasts.R
import com.lantetor.navcasts.activity.MainActivity
import com.lantetor.navcasts.util.TutorialUtil
import com.lantetor.navcastslibrary.App
import com.lantetor.navcastslibrary.model.Episode
import com.lantetor.navcastslibrary.services.DataListenerService
import com.lantetor.navcastslibrary.services.DownloadService
import com.lantetor.navcastslibrary.utils.Feedback
import com.lantetor.navcastslibrary.utils.SettingsUtil
import com.lantetor.navcastslibrary.utils.StorageUtil
import com.lantetor.navcastslibrary.utils.ThemeHelper
import com.lantetor.navcastslibrary.utils.UpdateHelper

import java.lang.ref.WeakReference

import net.vrallev.android.cat.Cat

/**
 * The activity must be a MainActivity, because the fragment casts to it. With no episode set,
 * setContent asks MainActivity to close open fragments and nothing is shown.
 */
class EpisodeFragment : Fragment() {


    /**
     * Replaced by a fresh copy from StorageUtil on each matching progress broadcast, so later
     * reads see the stored downloadStatus.
     */
    private var episode: Episode? = null

    /**
     * While true, a download tap goes to deleteEpisode rather than starting again. A zero progress
     * update also leaves downloadStatus unchanged instead of resetting it to 0. Set by
     * startDownload and by a matching DOWNLOAD_STARTED broadcast, and cleared by deleteEpisode.
     */
    private var downloadStarted: Boolean = false

    /**
     * All view fields are null until onCreateView binds them. Most methods below dereference them
     * with !!, so those methods must run after binding.
     */
    private var background: ScrollView? = null
    private var playButton: LinearLayout? = null
    private var downloadButton: FrameLayout? = null
    private var addButton: ImageButton? = null
    private var playText: TextView? = null
    private var playImage: ImageView? = null
    private var downloadImage: ImageButton? = null
    private var downloadProgress: CircularProgressBar? = null
    private var podcastTitle: TextView? = null
    private var episodeTitle: TextView? = null
    private var episodeDate: TextView? = null
    private var episodeDescription: TextView? = null
    private var episodeImage: ImageView? = null
    private var playedButton: ImageButton? = null


    /**
     * Call this before the view is created, because onCreateView reads the episode at once through
     * setContent and setColors.
     */
    fun setEpisode(episode: Episode) {
        this.episode = episode
    }


    /**
     * Handles UPDATE_PROGRESS broadcasts off the main thread. A missing episode extra gives -1 and
     * is ignored. When the id matches the shown episode, a second thread reloads the episode from
     * StorageUtil and passes the reported progress to updateDownloadProgress, which posts back to
     * the UI thread.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Thread {
                val episodeId = intent.getIntExtra("com.lantetor.navcasts.episode", -1)
                // A missing position extra also gives -1, which updateDownloadProgress treats as
                // negative and animates the bar back to 0.
                val progress = intent.getIntExtra("com.lantetor.navcasts.position", -1)
                if (episodeId != -1 && episodeId == episode!!.id) {
                    Thread {
                        // Reloading replaces the episode object, so updateDownloadButton reads the
                        // downloadStatus as stored rather than the one held in memory.
                        episode = StorageUtil(context).loadEpisode(episodeId)
                        updateDownloadProgress(progress)
                    }.start()
                }
            }.start()
        }
    }

    /**
     * Handles DOWNLOAD_STARTED broadcasts. It sets downloadStarted only for the shown episode's
     * id, and after that the next download tap deletes instead of starting.
     */
    private val downloadStartedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val episodeId = intent.getIntExtra("com.lantetor.navcasts.episode", -1)
            if (episodeId != -1 && episodeId == episode!!.id) {
                downloadStarted = true
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_episode, container, false)
        // Every view is bound before setContent, setColors and setActions run, since those
        // dereference them.
        background = view.findViewById(R.id.background)
        playButton = view.findViewById(R.id.play_button)
        downloadButton = view.findViewById(R.id.download_button)
        addButton = view.findViewById(R.id.add_button)
        podcastTitle = view.findViewById(R.id.podcast_title)
        episodeTitle = view.findViewById(R.id.episode_title)
        episodeDate = view.findViewById(R.id.date)
        episodeDescription = view.findViewById(R.id.podcast_description)
        episodeImage = view.findViewById(R.id.podcast_image)
        playText = view.findViewById(R.id.play_text)
        playImage = view.findViewById(R.id.play_image)
        downloadProgress = view.findViewById(R.id.download_progress)
        downloadImage = view.findViewById(R.id.download_image)
        playedButton = view.findViewById(R.id.played_button)

        // Order matters here. setContent calls updateDownloadButton, which tints the download
        // icon, and setColors then replaces that tint with the accent colour. setActions attaches
        // handlers only once the views are filled.
        setContent()
        setColors()
        setActions()
        registerReceivers()

        // The listener removes itself before doing anything, so the first-episode hints are
        // requested once per view, just before its first draw. Returning true lets that draw go
        // ahead.
        view.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                    TutorialUtil(activity).showFirstEpisodeHints()
                    return true
                }
            }
        )
        return view
    }

    /**
     * Chooses between downloading and deleting. A download is attempted only when the episode has
     * no local uri, no download was started here and downloadStatus is not 1. Any other
     * combination goes to deleteEpisode. Example: empty uri, downloadStarted false and status 3
     * lead to the metered check and then a retry action. A non-empty uri with status 4 leads to
     * deletion.
     */
    private fun onPermissionGranted() {
        if (episode!!.uri.isEmpty() && !downloadStarted && episode!!.downloadStatus != 1) {
            val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            checkForMeteredConnection(cm)
        } else {
            deleteEpisode()
        }
    }

    private fun checkForMeteredConnection(cm: ConnectivityManager) {
        // Confirmation is asked for only when the active network is metered and the confirmMetered
        // setting is on; otherwise the download starts directly.
        if (cm.isActiveNetworkMetered && SettingsUtil.confirmMetered) {
            showMeteredConfirmation()
        } else {
            startDownload()
        }
    }

    private fun showMeteredConfirmation() {
        // With no attached activity no dialog appears and nothing starts. "Yes" starts the
        // download and closes the dialog. "No" or cancelling just closes it.
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(R.string.metered_confirmation).setCancelable(true)
                .setPositiveButton(
                    App.appContext.getString(R.string.yes)
                ) { di, _ ->
                    startDownload()
                    di.cancel()
                }
                .setNegativeButton(
                    App.appContext.getString(R.string.no)
                ) { di, _ -> di.cancel() }.setIcon(R.drawable.metered)
            val alert = builder.create()
            alert.show()
        }
    }

    private fun startDownload() {
        val i = Intent(context, DownloadService::class.java)
        // Maps downloadStatus to a service action: 0 start, 1 cancel, 2 resume, 3 retry. Any other
        // value leaves the intent without an action.
        when (episode!!.downloadStatus) {
            0 -> i.action = "com.lantetor.navcasts.ACTION_START"
            1 -> i.action = "com.lantetor.navcasts.ACTION_CANCEL"
            2 -> i.action = "com.lantetor.navcasts.ACTION_RESUME"
            3 -> i.action = "com.lantetor.navcasts.ACTION_RETRY"
        }
        i.putExtra("com.lantetor.navcasts.episode", episode)
        activity?.startService(i)
        Cat.d("Starting download")
        // Setting downloadStarted before the progress reset matters: updateDownloadProgress(0)
        // then keeps the current status instead of forcing it to 0. Passing false sets the bar to
        // 0 without animation.
        downloadStarted = true
        updateDownloadProgress(0, false)
        // Starting a download also clears the episode's played mark.
        episode!!.setPlayed(context, false)
    }

    private fun deleteEpisode() {
        // Clearing the flag first means the updateDownloadProgress(0) that DeleteTask calls when
        // done resets downloadStatus to 0, so the button shows the download icon again. Without a
        // context nothing is deleted.
        downloadStarted = false
        if (context != null)
            DeleteTask(context!!, this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                episode
            )
    }

    /**
     * The icon and spoken description change together. The description always names what the next
     * tap would do, which is the opposite of the current state.
     */
    private fun updatePlayedButton(played: Boolean) {
        if (played) {
            playedButton!!.setImageResource(R.drawable.check_circle)
            playedButton!!.contentDescription = getString(R.string.mark_as_unplayed)
        } else {
            playedButton!!.setImageResource(R.drawable.check_circle_outline)
            playedButton!!.contentDescription = getString(R.string.mark_as_played)
        }
    }

    private fun updateDownloadButton() {
        // The tint is the stripped accent colour, or the primary colour under the dark theme.
        // Statuses 0, 1, 3 and 4 each get their own icon and content description. Status 2 or any
        // other value leaves the button as it was.
        var primaryColor = episode!!.getStrippedAccentColor(App.appContext)
        if (context != null) {
            if (ThemeHelper.dark(context!!)) {
                primaryColor = episode!!.getPrimaryColor(App.appContext)
            }
        }
        when (episode!!.downloadStatus) {
            0 -> {
                downloadImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        App.appContext,
                        R.drawable.ic_file_download_white_24dp
                    )
                )
                downloadImage!!.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
                downloadImage!!.alpha = 0.75f
                downloadButton!!.contentDescription = getString(R.string.download)
            }
            1 -> {
                downloadImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        App.appContext,
                        R.drawable.ic_clear_white_24dp
                    )
                )
                downloadImage!!.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
                downloadImage!!.alpha = 0.75f
                downloadButton!!.contentDescription = getString(R.string.cancel_download)
            }
            // Besides the retry icon, status 3 animates the bar back to 0.
            3 -> {
                downloadImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        App.appContext,
                        R.drawable.ic_refresh_white_24dp
                    )
                )
                downloadImage!!.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
                downloadImage!!.alpha = 0.75f
                downloadButton!!.contentDescription = getString(R.string.retry_download)
                downloadProgress!!.setProgressWithAnimation(0f)
            }
            // Status 4 shows the icon fully opaque and fills the bar to 100 without animation.
            4 -> {
                downloadImage!!.setImageDrawable(
                    ContextCompat.getDrawable(
                        App.appContext,
                        R.drawable.ic_check_white_24dp
                    )
                )
                downloadImage!!.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
                downloadImage!!.alpha = 1f
                downloadButton!!.contentDescription = getString(R.string.delete_download)
                downloadProgress!!.setProgress(100f)
            }
        }
    }

    /**
     * Returning true from onDown is needed for GestureDetector to deliver the later tap and
     * long-press callbacks.
     */
    private inner class DownloadTouchListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Status 4 skips the network check and goes straight to onPermissionGranted.
            if (episode != null && episode!!.downloadStatus == 4) {
                onPermissionGranted()
            } else {
                val cm =
                    App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // From API 23 a missing active network stops the tap with a toast. Older versions
                // cannot query activeNetwork and go ahead without a check.
                if (Build.VERSION.SDK_INT >= 23) {
                    val activeNetwork: Network? = cm.activeNetwork
                    if (activeNetwork == null) {
                        Toast.makeText(App.appContext, "No network available.", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        onPermissionGranted()
                    }
                } else {
                    onPermissionGranted()
                }
            }
            return true
        }

        /**
         * A long press leaves local state alone. It asks DataListenerService to send the download
         * request, then confirms with a toast and a vibration.
         */
        override fun onLongPress(e: MotionEvent) {
            DataListenerService.sendDownload(App.appContext, episode!!)
            Toast.makeText(App.appContext, "Sent download message to watch", Toast.LENGTH_SHORT)
                .show()
            Feedback.vibrate()
            super.onLongPress(e)

        }

    }

    /**
     * A tap plays the episode through MainActivity and clears its played mark; a long press sends
     * a play message instead. Both dereference episode.
     */
    private inner class PlayedTouchListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if(activity != null){
                (activity as MainActivity).playEpisode(episode!!)
                episode!!.setPlayed(activity, false)
            }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            DataListenerService.sendPlay(App.appContext, episode!!)
            Toast.makeText(App.appContext, "Sent play message to watch", Toast.LENGTH_SHORT).show()
            Feedback.vibrate()
            super.onLongPress(e)

        }

    }

    private fun setActions() {
        // The play and download buttons use gesture detectors so each can tell a single tap from a
        // long press. The add and played buttons only need plain clicks.
        val playGestureDetector = GestureDetectorCompat(activity, PlayedTouchListener())
        playButton!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                playGestureDetector.onTouchEvent(motionEvent)
                // Each listener passes every event to its detector and returns true, so the view
                // receives the whole gesture. Long-press is re-enabled on every event.
                playGestureDetector.setIsLongpressEnabled(true)
                return true
            }
        })

        val downloadGestureDetector = GestureDetectorCompat(activity, DownloadTouchListener())
        downloadButton!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                downloadGestureDetector.onTouchEvent(motionEvent)
                downloadGestureDetector.setIsLongpressEnabled(true)
                return true
            }
        })

        addButton!!.setOnClickListener(AddClick())

        playedButton!!.setOnClickListener(PlayedClick())
    }

    /**
     * Deletes the episode's local file off the main thread. It is a nested, non-inner class and
     * reaches the context and the fragment only through weak references, so a pending task does
     * not hold either one strongly.
     */
    internal class DeleteTask(context: Context, episodeFragment: EpisodeFragment) :
        AsyncTask<Episode, Void, Episode>() {

        internal var contextWeakReference: WeakReference<Context> = WeakReference(context)
        internal var episodeFragmentWeakReference: WeakReference<EpisodeFragment> =
            WeakReference(episodeFragment)

        /**
         * If the context has been collected, the delete is skipped and the episode is returned
         * unchanged. For status 1 it first broadcasts a cancel and stops DownloadService, and only
         * then calls episode.delete.
         */
        override fun doInBackground(vararg episodes: Episode): Episode {
            val episode = episodes[0]
            val context = contextWeakReference.get()
            if (episode.uri != null && context != null) {
                if (episode.downloadStatus == 1) {
                    val intent = Intent("com.lantetor.navcasts.ACTION_CANCEL")
                    context.sendBroadcast(intent)
                    context.stopService(Intent(context, DownloadService::class.java))
                }
                episode.delete(context)
            }
            return episode
        }

        /**
         * Runs on the main thread. The stored copy is written on a separate thread, and the bar is
         * reset to 0, which also sets downloadStatus to 0 because deleteEpisode cleared
         * downloadStarted. If the fragment has been collected, neither step runs.
         */
        override fun onPostExecute(episode: Episode) {
            val fragment = episodeFragmentWeakReference.get()
            if (fragment != null) {
                object : Thread() {
                    override fun run() {
                        StorageUtil(App.appContext).updateEpisode(episode)
                    }
                }.start()
                fragment.updateDownloadProgress(0)
            }
        }
    }

    private inner class AddClick : View.OnClickListener {
        /**
         * Does nothing while detached. Otherwise it queues the episode through MainActivity,
         * clears its played mark and shows a toast at the bottom.
         */
        override fun onClick(view: View) {
            if (activity != null) {
                (activity as MainActivity).addEpisode(episode!!)
                episode!!.setPlayed(activity, false)
                val text = activity!!.getString(R.string.episode_added)
                val toast = Toast.makeText(activity!!.applicationContext, text, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.BOTTOM, 0, 0)
                toast.show()
            }
        }
    }

    inner class PlayedClick : View.OnClickListener {
        override fun onClick(view: View) {
            // The button and the download icon update at once on the main thread. Saving the
            // played state, writing the episode and refreshing podcasts run later on AsyncTask's
            // executor. newState is captured, so the stored value matches what the button shows.
            val newState = !episode!!.played
            updatePlayedButton(newState)
            updateDownloadButton()
            AsyncTask.execute {
                episode!!.setPlayed(App.appContext, newState)
                StorageUtil(App.appContext).updateEpisode(episode)
                UpdateHelper.UpdatePodcasts(App.appContext, episode)
            }
        }
    }

    private fun setContent() {
        // Each text view gets the same value as its text and its content description, so screen
        // readers announce what is shown.
        if (episode != null) {
            episode!!.loadRoundedImageIntoView(episodeImage)

            podcastTitle?.text = episode!!.podcastTitle
            podcastTitle?.contentDescription = episode!!.podcastTitle

            episodeTitle?.text = episode!!.title
            episodeTitle?.contentDescription = episode!!.title

            episodeDate?.text = episode!!.getLongDate()
            episodeDate?.contentDescription = episode!!.getLongDate()
            // From API 24 the platform parser with compact mode is used. Older versions go through
            // HtmlCompat. Either way a null description is treated as empty text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                episodeDescription?.text = Html.fromHtml(
                    episode!!.description ?: "", Html.FROM_HTML_MODE_COMPACT
                )
            } else {
                episodeDescription?.text = HtmlCompat.fromHtml(
                    episode!!.description ?: "",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            }

            updatePlayedButton(episode!!.played)

            // Any exception while setting the movement method is ignored, so the download button
            // below is still set up.
            try {
                episodeDescription?.movementMethod = LinkMovementMethod.getInstance()
            } catch (e: Exception) {
            }

            updateDownloadButton()
        } else {
            (activity as MainActivity).removeOpenFragments()
        }
    }

    private fun setColors() {
        // Chooses four colours. The theme fixes background and text: black and white in dark,
        // white and black in light. In the dark theme a light episode uses its primary colour and
        // other episodes their accent colour; the light theme does the reverse. Example: dark
        // theme, light episode, primary colour 0xFF3366CC gives primary 0xFF3366CC and accent
        // 0xAA3366CC. Accent gets alpha 170 of 255, while primary is opaque.
        if (episode != null && context != null) {

            var background: Int
            var text: Int

            var primary: Int
            var accent: Int

            if (context != null && ThemeHelper.dark(context!!)) {
                Cat.d("Got dark theme")

                background = Color.BLACK
                text = Color.WHITE

                if (episode!!.isLight(context)) {
                    accent = ColorUtils.setAlphaComponent(
                        episode!!.getPrimaryColor(
                            context
                        ), 170
                    )
                    primary = ColorUtils.setAlphaComponent(
                        episode!!.getPrimaryColor(
                            context
                        ), 255
                    )
                } else {
                    accent = ColorUtils.setAlphaComponent(
                        episode!!.getAccentColor(
                            context
                        ), 170
                    )
                    primary = ColorUtils.setAlphaComponent(
                        episode!!.getAccentColor(
                            context
                        ), 255
                    )
                }

            } else {
                Cat.d("Got light theme")

                background = Color.WHITE
                text = Color.BLACK

                if (episode!!.isLight(context)) {
                    accent = ColorUtils.setAlphaComponent(
                        episode!!.getAccentColor(
                            context
                        ), 170
                    )
                    primary = ColorUtils.setAlphaComponent(
                        episode!!.getAccentColor(
                            context
                        ), 255
                    )
                } else {
                    accent = ColorUtils.setAlphaComponent(
                        episode!!.getPrimaryColor(
                            context
                        ), 170
                    )
                    primary = ColorUtils.setAlphaComponent(
                        episode!!.getPrimaryColor(
                            context
                        ), 255
                    )
                }

            }


            // The play button's background drawable is tinted with primary, and its icon and label
            // take the page background colour on top of it.
            val icon = playButton!!.background
            icon.setTint(primary)
            playButton!!.background = icon
            playImage?.setColorFilter(background, PorterDuff.Mode.SRC_IN)
            playText?.setTextColor(background)

            addButton?.setColorFilter(primary, PorterDuff.Mode.SRC_IN)
            playedButton?.setColorFilter(primary, PorterDuff.Mode.SRC_IN)
            // These tints replace the one updateDownloadButton applied during setContent.
            downloadImage?.setColorFilter(accent, PorterDuff.Mode.SRC_IN)
            downloadProgress?.setBackgroundColor(accent)
            downloadProgress?.setColor(primary)

            podcastTitle?.setTextColor(primary)
            episodeTitle?.setTextColor(accent)
            episodeDate?.setTextColor(text)
            episodeDescription?.setTextColor(text)
        }

    }

    /**
     * With no context nothing is registered. The registered flag lives in the companion object, so
     * it is shared by every instance of this fragment.
     */
    private fun registerReceivers() {
        if (context != null) {
            registered = true
            val downloadProgressFilter = IntentFilter("com.lantetor.navcasts.UPDATE_PROGRESS")
            context!!.registerReceiver(downloadReceiver, downloadProgressFilter)
            val downloadStartedFilter = IntentFilter("com.lantetor.navcasts.DOWNLOAD_STARTED")
            context!!.registerReceiver(downloadStartedReceiver, downloadStartedFilter)
        }
    }

    private fun unregisterReceivers() {
        // Unregistering is attempted only once the shared flag has been set. The
        // IllegalArgumentException thrown for a receiver that is not registered is swallowed, so a
        // second call is harmless.
        if (registered && context != null) {
            try {
                context!!.unregisterReceiver(downloadReceiver)
                context!!.unregisterReceiver(downloadStartedReceiver)
            } catch (e: IllegalArgumentException) {
                // Thrown when the receivers are not registered
            }
        }
    }

    /**
     * While paused, no progress broadcast reaches this fragment; onResume registers the receivers
     * again.
     */
    override fun onPause() {
        unregisterReceivers()
        super.onPause()
    }

    override fun onResume() {
        registerReceivers()
        super.onResume()
    }

    /**
     * Unregisters again as the view goes away. If onPause already did so, the resulting exception
     * is caught inside unregisterReceivers.
     */
    override fun onDestroyView() {
        unregisterReceivers()
        super.onDestroyView()
    }

    /**
     * Each update is posted to the UI thread and is dropped when there is no activity. The bar is
     * set first, then downloadStatus is derived: 100 or more sets 4, and 0 with no download
     * started sets 0. A negative value animates the bar to 0, and anything else keeps the status.
     * Example: progress 100 sets 4, so updateDownloadButton shows the check icon and a full bar.
     * The status changes only while a context exists and the download icon is bound.
     */
    private fun updateDownloadProgress(progress: Int, animate: Boolean = true) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (animate) {
                    downloadProgress?.setProgressWithAnimation(progress.toFloat())
                } else {
                    downloadProgress?.setProgress(progress.toFloat())
                }
                if (context != null && downloadImage != null) {
                    if (progress >= 100) {
                        episode?.downloadStatus = 4
                    } else if (progress == 0 && !downloadStarted) {
                        episode?.downloadStatus = 0
                    } else if (progress < 0) {
                        downloadProgress?.setProgressWithAnimation(0f)
                    }
                }
                updateDownloadButton()
            }
        })
    }

    companion object {
        /**
         * Records that registerReceivers has run, so unregisterReceivers only tries to unregister
         * after something was registered.
         */
        private var registered: Boolean = false
    }

}
