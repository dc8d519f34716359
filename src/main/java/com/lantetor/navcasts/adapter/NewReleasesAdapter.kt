/*
 * Lists new-release episodes loaded from storage in a vertical RecyclerView. Calling
 * setToRecyclerView installs a vertical LinearLayoutManager and this adapter, then runs
 * StorageUtil.loadNewReleases on a new thread and hands the result to the UI thread; until that
 * happens the loading flag reduces the list to a single loading row. Bound rows show an episode's
 * title, date and image and open an EpisodeFragment with a slide-in on tap. Play-button touches
 * pass to a gesture detector that plays on the phone for a tap and messages a watch on a long
 * press.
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

class NewReleasesAdapter(private val podcastLibrary: PodcastLibrary): RecyclerView.Adapter<NewReleasesAdapter.EpisodeViewHolder>() {
    private val episodes = ArrayList<Episode>()
    /**
     * Set true at construction so the first layout shows the loading row; only the storage
     * callback clears it.
     */
    private var loading = true

    companion object {
        const val EPISODE_VIEW_TYPE = 0
        const val LOADING_VIEW_TYPE = 1
    }

    /**
     * Unknown view types fall back to the loading layout.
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
     * Expects an Activity context, because the loaded list is published through runOnUiThread.
     */
    fun setToRecyclerView(recyclerView: RecyclerView) {
        val layoutManager = LinearLayoutManager(recyclerView.context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = this

        // Load from storage off the UI thread, then publish the results on it
        Thread {
            StorageUtil(App.getAppContext()).loadNewReleases().also {
                ( recyclerView.context as Activity).runOnUiThread {
                    // Adding before clearing the flag makes no visible difference, since both
                    // steps and the notify run together on the UI thread; an empty result leaves
                    // an empty list.
                    episodes.addAll(it)
                    loading = false
                    notifyDataSetChanged()
                }
            }
        }.start()
    }

    override fun getItemCount(): Int {
        // E.g. 1 during loading; 5 after five releases arrive.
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
        // The loading row has nothing to bind.
        if (holder.itemViewType == EPISODE_VIEW_TYPE) {
            val view = holder.itemView
            view.setOnClickListener {
                // Uses the holder's position at click time, not the one from this bind.
                val episode = episodes[holder.adapterPosition]
                val episodeFragment = EpisodeFragment()
                episodeFragment.setEpisode(episode)
                (view.context as MainActivity).addFragment(episodeFragment)
                TransactionHelper.SlideIn(view.context as FragmentActivity, episodeFragment)
            }
            val episode = episodes[position]
            view.tag = episode
            // Episodes without a title show the unknown string.
            val showTitle = episode.title
                    ?: view.context.getString(R.string.unknown)
            view.findViewById<TextView>(R.id.episode_title).text = showTitle
            view.findViewById<TextView>(R.id.date_view).text = episode.prettyDate
            val podcastImage = view.findViewById<ImageView>(R.id.podcast_image)
            podcastImage.visibility = View.VISIBLE
            episode.loadImageIntoView(podcastImage)

            // Built anew on each bind with the episode at the holder's position; requires a
            // MainActivity context.
            val detector = GestureDetectorCompat(view.context, PlayedTouchListener(episodes[holder.adapterPosition], (view.context as MainActivity)))
            // Consumes every touch so only the detector's tap and long-press callbacks act on the
            // play button.
            view.findViewById<ImageButton>(R.id.play_button).setOnTouchListener { _, event ->
                detector.onTouchEvent(event)
                detector.setIsLongpressEnabled(true)
                true
            }
        }
    }

    private class PlayedTouchListener(private val episode: Episode, private val activity: MainActivity): GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        /**
         * A tap plays the episode through the activity and calls setPlayed with false.
         */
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
