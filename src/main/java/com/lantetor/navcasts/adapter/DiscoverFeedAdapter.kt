/*
 * Shows a DiscoverGroup's search results as a list, by default a horizontal row of artwork tiles.
 * setToRecyclerView installs the layout manager and this adapter, then asks the group to search
 * with this adapter as its listener. onLoaded redraws the whole list, and each row reads its
 * result from the group by position. Tapping a row opens the podcast preview.
 */
package com.lantetor.navcasts.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lantetor.navcasts.R
import com.lantetor.navcasts.popup.PodcastPreviewPopup
import com.lantetor.navcastslibrary.model.DiscoverGroup
import com.lantetor.navcastslibrary.model.PodcastSearchResult

/**
 * One discover group's results in a horizontal row of artwork tiles (or, as DiscoverAdapter, in
 * another orientation and item layout). A tap opens the preview.
 */
open class DiscoverFeedAdapter(
    private val discoverGroup: DiscoverGroup,
    private val orientation: Int = LinearLayoutManager.HORIZONTAL,
    private val itemLayout: Int = R.layout.app_view_discover_podcast
) :
    RecyclerView.Adapter<DiscoverFeedAdapter.PodcastViewHolder>(), DiscoverGroup.OnResultsLoaded {

    /**
     * The group searches only while it holds no results, so a rebound row shows the results it
     * already has.
     */
    fun setToRecyclerView(recyclerView: RecyclerView) {
        // A new layout manager is built on each call, using the orientation given at construction.
        recyclerView.layoutManager =
            LinearLayoutManager(recyclerView.context, orientation, false)
        recyclerView.adapter = this
        discoverGroup.startSearch(this)
    }

    override fun onLoaded(discoverGroup: DiscoverGroup) {
        // The whole list is redrawn, since the callback reports only that results arrived, not
        // which ones.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Zero until the group holds results, so the list stays empty until onLoaded.
        return discoverGroup.searchResults.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(itemLayout, parent, false)
        return PodcastViewHolder(view)
    }

    override fun onBindViewHolder(holder: PodcastViewHolder, position: Int) {
        val searchResult = discoverGroup.searchResults[position]!!
        val view = holder.itemView
        view.findViewById<TextView>(R.id.podcast_title).text = searchResult.title
        // Looked up as nullable, so a layout without an artist view shows no artist.
        view.findViewById<TextView?>(R.id.podcast_artist)?.text = searchResult.artist
        val podcastImage = view.findViewById<ImageView>(R.id.podcast_image)
        podcastImage.contentDescription = searchResult.title
        searchResult.loadImageIntoView(podcastImage, PodcastSearchResult.IMAGE_SIZE_MEDIUM)
        view.setOnClickListener {
            // The view's context is cast to Activity, so the list must sit directly in an
            // activity.
            PodcastPreviewPopup(view.context as Activity, searchResult)
        }
    }

    class PodcastViewHolder(podcastView: View) : RecyclerView.ViewHolder(podcastView)
}
