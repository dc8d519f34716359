/*
 * Lists downloaded episodes in a RecyclerView beneath a delete-all header row, and adds the
 * episodes a connected watch reports as downloaded. Construction starts a background thread that
 * loads the stored downloads, posts them onto the list on the UI thread and clears the loading
 * flag, then sends a request to every connected Wear node. Replies on the "/downloaded_episodes"
 * path append episodes and mark their rows with a watch indicator. While loading is true, an extra
 * loading row follows the episodes. Tapping the play button plays an episode on the phone, a long
 * press sends it to the watch, and tapping a row opens an EpisodeFragment.
 */
package com.lantetor.navcasts.adapter

import android.content.Context
import android.os.AsyncTask
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable

import com.lantetor.navcasts.R
import com.lantetor.navcasts.activity.MainActivity
import com.lantetor.navcasts.fragment.EpisodeFragment
import com.lantetor.navcasts.util.TransactionHelper
import com.lantetor.navcastslibrary.App
import com.lantetor.navcastslibrary.model.Episode
import com.lantetor.navcastslibrary.model.PodcastLibrary
import com.lantetor.navcastslibrary.services.DataListenerService
import com.lantetor.navcastslibrary.utils.Feedback
import com.lantetor.navcastslibrary.utils.StorageUtil

import java.lang.ref.WeakReference

import net.vrallev.android.cat.Cat

import java.util.concurrent.ExecutionException

class DownloadAdapter(val activity: MainActivity) : NavAdapter() {
    /**
     * True until the background load in init has posted its episodes; while true, getItemCount
     * adds the trailing loading row.
     */
    var loading = true
    /**
     * Set true by the first watch reply; until then onBindViewHolder hides every watch indicator.
     */
    var loadingFromWatch = false
    /**
     * Episodes reported by the watch; a row shows the on-watch indicator when its episode is found
     * here with contains.
     */
    private val watchEpisodes = ArrayList<Episode>()
    /**
     * Kept in a field because the same listener instance is needed to remove it from the
     * MessageClient; it is assigned on the background thread in sendWatchDownloadRequests.
     */
    var watchListener: MessageClient.OnMessageReceivedListener? = null

    /**
     * Holds the adapter strongly but the context only weakly, so a pending task does not keep the
     * context from being collected; if the context is gone when the task runs, nothing is deleted.
     */
    private class DeleteAllTask(context: Context, val downloadAdapter: DownloadAdapter) :
        AsyncTask<Void, Episode, Void?>() {
        private val contextWeakReference: WeakReference<Context>
        // Copied on the UI thread; the adapter's own list changes only in onProgressUpdate.
        private val episodes = ArrayList(downloadAdapter.episodes)
        /**
         * The loop exits when the copy is empty and episodes[0] throws IndexOutOfBoundsException,
         * which the catch absorbs.
         */
        override fun doInBackground(vararg params: Void): Void? {
            val context = contextWeakReference.get()
            if (episodes.size > 0 && context != null) {
                try {
                    // Keeps removing the first episode until the list runs out
                    while (episodes[0] != null) {
                        // Each episode's file is deleted and status 0 stored before it leaves
                        // the list, so storage and the list stay in step.
                        episodes[0].delete(context)
                        publishProgress(episodes.removeAt(0))
                    }
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        init {
            contextWeakReference = WeakReference(context)
        }

        /**
         * Removal is by equality, so for each deleted episode only the first matching entry in the
         * shown list goes.
         */
        override fun onProgressUpdate(vararg values: Episode) {
            // The shown list loses each deleted episode here, on the UI thread.
            downloadAdapter.episodes.remove(values[0])
            downloadAdapter.notifyDataSetChanged()
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            // The rows are refreshed once more, on the UI thread, after the task ends.
            downloadAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Runs on a new thread because Tasks.await blocks until the connected-node query finishes and
     * must not be called on the main thread. If the query fails or the thread is interrupted, the
     * stack trace is printed and neither the listener nor any request is set up.
     */
    internal fun sendWatchDownloadRequests() {
        Thread {
            val messageClient = Wearable.getMessageClient(
                App.getAppContext()
            )
            val nodeClient = Wearable.getNodeClient(
                App.getAppContext()
            )
            val nodes = nodeClient.connectedNodes
            try {
                val connectedNodes = Tasks.await(nodes)
                // The listener is added before the requests go out, so no early reply is missed,
                // and removed when the activity is destroyed.
                watchListener = MessageClient.OnMessageReceivedListener { event: MessageEvent ->
                    if (event.path == "/downloaded_episodes") {
                        // The payload is URLs joined by '>'; trailing empty pieces are dropped, so
                        // "a>b>" yields the two URLs "a" and "b".
                        val passedData = String(event.data)
                        val episodeUrls =
                            passedData.split(">".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        // Only the rows of the episodes listed here show the watch indicator.
                        loadingFromWatch = true
                        for (url in episodeUrls) {
                            // A URL with no stored episode gives null and is skipped.
                            val episode =
                                StorageUtil(App.getAppContext()).loadEpisode(url)
                            episode?.let {
                                // The list is changed only on the UI thread. After the add,
                                // episodes.size is the new item's adapter position: with 2
                                // episodes listed, the third sits at index 2 and at position 3,
                                // which is what notifyItemInserted receives.
                                activity.runOnUiThread {
                                    episodes.add(
                                        it
                                    )
                                    watchEpisodes.add(it)
                                    notifyItemInserted(episodes.size)
                                }
                            }
                        }
                    }
                }
                messageClient.addListener(watchListener!!)
                for (node in connectedNodes) {
                    // The request goes to every connected node; replies arrive through the
                    // listener above.
                    messageClient.sendMessage(node.id, "/request_downloads", "request".toByteArray())
                        .addOnFailureListener { e -> Cat.e(e.message) }
                        .addOnSuccessListener { integer -> Cat.d("Sent downloads request") }
                }
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Library and episode updates are ignored; this adapter's list is filled by its own storage
     * load and watch replies instead.
     */
    override fun update(podcastLibrary: PodcastLibrary) {
        // do nothing
    }

    override fun update(episode: Episode) {
        // do nothing
    }

    private inner class DeleteAllOnClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // THREAD_POOL_EXECUTOR lets the deletion run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            DeleteAllTask(activity, this@DownloadAdapter).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
        }

    }

    /**
     * Handles the play button's gestures: a single tap plays on the phone, and a long press sends
     * the episode to the watch. The context must be a MainActivity, since onSingleTapUp casts it.
     */
    private inner class PlayedTouchListener internal constructor(
        private val episode: Episode,
        private val context: Context?
    ) : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (context != null) {
                (context as MainActivity).playEpisode(episode)
                episode.setPlayed(context, false)
            }
            return true
        }

        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            DataListenerService.sendPlay(App.getAppContext(), episode)
            Toast.makeText(App.getAppContext(), "Sent play message to watch", Toast.LENGTH_SHORT)
                .show()
            Feedback.vibrate()
            super.onLongPress(e)
        }
    }

    /**
     * Reads the episode from the view's tag, which onBindViewHolder sets on each bind. One
     * listener class therefore serves every reused row and opens the episode the row currently
     * shows.
     */
    private inner class EpisodeOnClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val episodeFragment = EpisodeFragment()
            episodeFragment.setEpisode(v.tag as Episode)
            (v.context as MainActivity).addFragment(episodeFragment)
            TransactionHelper.SlideIn(activity, episodeFragment)
        }
    }

    /**
     * Attaches a vertical LinearLayoutManager and this adapter to the given RecyclerView.
     */
    fun setToRecyclerView(recyclerView: RecyclerView) {
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = this
    }

    override fun getItemCount(): Int {
        // One row is added for the header, and one more for the loading row while loading: with 3
        // episodes and loading true there are 5 rows, and 4 once loading is false.
        return if (loading) episodes.size + 2 else episodes.size + 1
    }

    /**
     * With 3 episodes and loading true, position 0 is the header, 1 to 3 are episodes, and 4
     * (greater than 3) is the loading row. Once loading is false, no position gets the loading
     * type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < 1) {
            VIEW_TYPE_HEADER
        } else if (loading && position > episodes.size) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_EPISODE
        }
    }

    /**
     * Every view type gets the same holder class; only the inflated layout differs.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when (viewType) {
            VIEW_TYPE_LOADING -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_loading, parent, false)
            }
            VIEW_TYPE_HEADER -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_delete_all, parent, false)
            }
            else -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_episode, parent, false)
            }
        }
        return EpisodeViewHolder(view)
    }

    /**
     * Loading rows match no branch and need no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            VIEW_TYPE_EPISODE -> {
                // Position 0 is the header, so episodes are offset by one
                val episode = episodes[position - 1]
                holder.itemView.tag = episode
                val episodeTitle = episode.title ?: activity.getString(R.string.unknown)
                val episodeTitleTextView =
                    holder.itemView.findViewById<TextView>(R.id.episode_title)
                val episodeDate = holder.itemView.findViewById<TextView>(R.id.date_view)
                val playButton = holder.itemView.findViewById<ImageButton>(R.id.play_button)
                val podcastImage = holder.itemView.findViewById<ImageView>(R.id.podcast_image)
                podcastImage.visibility = View.VISIBLE
                episodeTitleTextView.text = episodeTitle
                episodeTitleTextView.contentDescription = episodeTitle
                episodeDate.text = episode.getPrettyDate()
                episodeDate.contentDescription = episode.getLongDate()
                episode.loadImageIntoView(podcastImage)
                holder.itemView.setOnClickListener(EpisodeOnClickListener())
                // A new detector on each bind ties the gestures to this row's current episode,
                // since rows are recycled.
                val gestureDetector = GestureDetectorCompat(
                    holder.itemView.context, PlayedTouchListener(
                        episodes[position - 1], holder.itemView.context
                    )
                )
                // Returning true consumes every touch on the play button, so the row's click
                // listener does not open the episode fragment from it.
                playButton.setOnTouchListener { v, event: MotionEvent? ->
                    gestureDetector.onTouchEvent(event)
                    gestureDetector.setIsLongpressEnabled(true)
                    true
                }
                // Rows are reused, so the indicator is hidden again for an episode not on the watch.
                val watchIndicator =
                    holder.itemView.findViewById<ImageView>(R.id.on_watch_indicator)
                watchIndicator.visibility =
                    if (loadingFromWatch && watchEpisodes.contains(episode)) View.VISIBLE else View.GONE
            }
            // The header row shows no episode and only wires the delete-all button.
            VIEW_TYPE_HEADER -> {
                val deleteAllButton = holder.itemView.findViewById<LinearLayout>(R.id.remove_all)
                deleteAllButton.setOnClickListener(DeleteAllOnClickListener())
            }
        }
    }

    /**
     * getItemViewType picks one of these values and onCreateViewHolder inflates the matching
     * layout.
     */
    companion object {
        private const val VIEW_TYPE_LOADING = 0
        private const val VIEW_TYPE_EPISODE = 1
        private const val VIEW_TYPE_HEADER = 2
    }

    /**
     * Storage is read off the main thread. The results are posted to the UI thread, where loading
     * is cleared and the trailing row disappears. The watch request is started from this same
     * background thread right after posting.
     */
    init {
        Thread {
            val downloadedEpisodes = StorageUtil(App.getAppContext()).loadDownloadedEpisodes()
            activity.runOnUiThread {
                episodes.addAll(downloadedEpisodes)
                loading = false
                notifyDataSetChanged()
            }
            sendWatchDownloadRequests()
        }.start()
    }
}
