/*
 * Shows one podcast: its rounded artwork, its title, its unplayed count and an episode list backed
 * by the fragment's own episodes copy. The caller sets the podcast with setPodcast before the view
 * is built. onCreateView first shows the stored episodes, then starts a feed load with this
 * fragment as the listener. When the feed is merged, onEpisodesLoaded reads the count and the
 * stored episodes again. Callbacks may arrive off the main thread, so view changes go through
 * activity?.runOnUiThread and are dropped once the fragment has no activity.
 */
package com.lantetor.navcasts.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lantetor.navcasts.R
import com.lantetor.navcasts.activity.MainActivity
import com.lantetor.navcasts.adapter.EpisodeViewHolder
import com.lantetor.navcasts.util.TransactionHelper
import com.lantetor.navcastslibrary.App
import com.lantetor.navcastslibrary.model.Episode
import com.lantetor.navcastslibrary.model.Podcast

/**
 * A podcast's screen: artwork, title, unplayed count and its stored episodes, which are then
 * refreshed from the feed.
 */
class PodcastFragment : Fragment(), Podcast.EpisodesLoadedListener, Podcast.OnUnPlayed {

    private var podcast: Podcast? = null
    /**
     * Changed only inside showEpisodes on the UI thread, where the adapter also reads it.
     */
    private val episodes = ArrayList<Episode>()
    private val episodeAdapter = EpisodeAdapter()
    /**
     * Null until onCreateView runs; finished then skips the text update.
     */
    private var unPlayedCount: TextView? = null

    /**
     * This must be called before the view is created.
     */
    fun setPodcast(podcast: Podcast) {
        this.podcast = podcast
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.app_fragment_podcast, container, false)
        // Throws here if setPodcast was not called first.
        val podcast = podcast!!
        podcast.loadRoundedImageIntoView(view.findViewById<ImageView>(R.id.podcast_image))
        view.findViewById<TextView>(R.id.podcast_title).text = podcast.getTitle()
        unPlayedCount = view.findViewById(R.id.unplayed_count)
        val recyclerView = view.findViewById<RecyclerView>(R.id.episode_recycler)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = episodeAdapter

        // The count arrives later through finished, possibly on another thread.
        podcast.getUnPlayedCount(this)
        // The feed is read only once the stored episodes are shown, so the two loads do not
        // change the podcast's episode list at the same time.
        podcast.getEpisodes(object : Podcast.OnEpisodesLoaded {
            override fun loaded(tempEpisodes: ArrayList<Episode>?) {
                showEpisodes(tempEpisodes)
                podcast.newLoadEpisodes(this@PodcastFragment, false)
            }
        })
        return view
    }

    /**
     * Runs on the feed thread once the feed's episodes are merged and stored.
     */
    override fun onEpisodesLoaded() {
        // Reads the count and the list from storage again instead of using the feed items, so the
        // screen shows what was stored.
        podcast!!.getUnPlayedCount(this)
        podcast!!.getEpisodes(object : Podcast.OnEpisodesLoaded {
            override fun loaded(tempEpisodes: ArrayList<Episode>?) {
                showEpisodes(tempEpisodes)
            }
        })
    }

    override fun onEpisodeLoadFailed(message: String?) {
        // Posted to the UI thread because this runs on the feed thread; skipped when the fragment
        // has no activity.
        activity?.runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun finished(count: Int) {
        activity?.runOnUiThread {
            // Formats count into the unplayed_count string resource.
            unPlayedCount?.text = App.appContext.getString(R.string.unplayed_count, count)
        }
    }

    private fun showEpisodes(tempEpisodes: ArrayList<Episode>?) {
        activity?.runOnUiThread {
            // The list is replaced as a whole, so a null result clears it instead of keeping the
            // old episodes.
            episodes.clear()
            if (tempEpisodes != null) {
                episodes.addAll(tempEpisodes)
            }
            // A full refresh, since the old and new lists are not compared.
            episodeAdapter.notifyDataSetChanged()
        }
    }

    private inner class EpisodeAdapter : RecyclerView.Adapter<EpisodeViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
            return EpisodeViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_episode, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return episodes.size
        }

        override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
            val episode = episodes[position]
            val view = holder.itemView
            // An episode without a title shows the unknown string.
            val title = episode.title ?: view.context.getString(R.string.unknown)
            view.findViewById<TextView>(R.id.episode_title).text = title
            view.findViewById<TextView>(R.id.date_view).text = episode.prettyDate
            episode.loadImageIntoView(view.findViewById<ImageView>(R.id.podcast_image))
            view.setOnClickListener {
                val episodeFragment = EpisodeFragment()
                episodeFragment.setEpisode(episode)
                (view.context as MainActivity).addFragment(episodeFragment)
                TransactionHelper.SlideIn(view.context as MainActivity, episodeFragment)
            }
            view.findViewById<ImageButton>(R.id.play_button).setOnClickListener {
                (view.context as MainActivity).playEpisode(episode)
                // Starting playback marks the episode unplayed; because a context is passed,
                // setPlayed also notifies the podcasts and the watch when the episode is stored.
                episode.setPlayed(view.context, false)
            }
        }
    }
}
