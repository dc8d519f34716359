/*
 * Lists stored in-progress episodes in a vertical RecyclerView. setToRecyclerView attaches the
 * layout manager and this adapter, then loads episodes through StorageUtil on a background thread
 * and publishes them on the UI thread; until then the loading flag makes the list one loading row.
 * Each episode row shows its title, date and image and opens an EpisodeFragment with a slide-in
 * when tapped. Play-button touches go through a gesture detector: a tap plays on the phone, and a
 * long press sends the episode to a watch.
 */
package com.lantetor.navcasts.adapter

import android.app.Activity
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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

class InProgressAdapter(private val podcastLibrary: PodcastLibrary): RecyclerView.Adapter<InProgressAdapter.EpisodeViewHolder>() {
    private val episodes = ArrayList<Episode>()
    /**
     * While true the list is exactly one loading row; it is cleared once, on the UI thread, when
     * the load finishes.
     */
    private var loading = true

    companion object {
        const val EPISODE_VIEW_TYPE = 0
        const val LOADING_VIEW_TYPE = 1
    }

    /**
     * Any view type other than EPISODE_VIEW_TYPE gets the loading layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = when (viewType) {
            EPISODE_VIEW_TYPE -> {
                LayoutInflater.from(parent.context).inflate(R.layout.view_episode, parent, false)
            }
            LOADING_VIEW_TYPE -> {
                LayoutInflater.from(parent.context).inflate(R.layout.view_loading, parent, false)
            }
            else -> { LayoutInflater.from(parent.context).inflate(R.layout.view_loading, parent, false) }
        }
        return EpisodeViewHolder(view)
    }

    /**
     * The RecyclerView's context must be an Activity, since results are posted through
     * runOnUiThread.
     */
    fun setToRecyclerView(recyclerView: RecyclerView) {
        val layoutManager = LinearLayoutManager(recyclerView.context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = this

        // Load from storage off the UI thread, then publish the results on it
        Thread {
            StorageUtil(App.getAppContext()).loadEpisodesInProgress().also {
                (recyclerView.context as Activity).runOnUiThread {
                    // All three steps run on the UI thread together, so the adapter is not read
                    // between them; with no stored episodes the list ends up empty.
                    loading = false
                    episodes.addAll(it)
                    notifyDataSetChanged()
                }
            }
        }.start()
    }

    override fun getItemCount(): Int {
        // For example, 1 while loading, 3 once three episodes have loaded.
        return if (loading) 1 else episodes.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (loading) {
            LOADING_VIEW_TYPE
        } else {
            EPISODE_VIEW_TYPE
        }
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        if (holder.itemViewType == EPISODE_VIEW_TYPE) {
            val view = holder.itemView
            // Reads holder.adapterPosition at click time, so the row's current position picks the
            // episode.
            view.setOnClickListener {
                val episode = episodes[holder.adapterPosition]
                val episodeFragment = EpisodeFragment()
                episodeFragment.setEpisode(episode)
                (view.context as MainActivity).addFragment(episodeFragment)
                TransactionHelper.SlideIn(view.context as FragmentActivity, episodeFragment)
            }
            val episode = episodes[position]
            view.tag = episode
            // A missing title falls back to the unknown string.
            val showTitle = episode.title
                    ?: view.context.getString(R.string.unknown)
            view.findViewById<TextView>(R.id.episode_title).text = showTitle
            view.findViewById<TextView>(R.id.date_view).text = episode.prettyDate
            val podcastImage = view.findViewById<ImageView>(R.id.podcast_image)
            podcastImage.visibility = View.VISIBLE
            episode.loadImageIntoView(podcastImage)

            // A fresh detector is built on every bind for the episode at the holder's position;
            // the context must be a MainActivity.
            val detector = GestureDetectorCompat(view.context, PlayedTouchListener(episodes[holder.adapterPosition], (view.context as MainActivity)))
            // Returning true consumes every touch, so the detector alone decides between tap and
            // long press.
            view.findViewById<ImageButton>(R.id.play_button).setOnTouchListener { _, event ->
                detector.onTouchEvent(event)
                detector.setIsLongpressEnabled(true)
                true
            }
        }
    }

    /**
     * onDown returns true so the detector keeps tracking the gesture and can report the tap or
     * long press.
     */
    private class PlayedTouchListener(private val episode: Episode, private val activity: MainActivity): GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            activity.playEpisode(episode)
            episode.setPlayed(activity, false)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            DataListenerService.sendPlay(App.getAppContext(), episode)
            Toast.makeText(App.getAppContext(), "Sent play message to watch", Toast.LENGTH_SHORT).show()

            Feedback.vibrate()
            super.onLongPress(e)
        }
    }

    class EpisodeViewHolder(episodeView: View) : RecyclerView.ViewHolder(episodeView)
}
