package com.lantetor.navcasts.adapter

import androidx.recyclerview.widget.RecyclerView

import com.lantetor.navcastslibrary.model.Episode
import com.lantetor.navcastslibrary.model.PodcastLibrary

/**
 * An episode list on the main screen. MainActivity hands every library update, and the episode it
 * carries, to its NavAdapters.
 */
abstract class NavAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val episodes = ArrayList<Episode>()

    abstract fun update(podcastLibrary: PodcastLibrary)

    abstract fun update(episode: Episode)
}
