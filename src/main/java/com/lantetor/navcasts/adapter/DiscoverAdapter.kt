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

import java.net.URLEncoder

/**
 * The podcasts an iTunes search finds for a query, one row each. A tap opens the preview.
 */
class DiscoverAdapter(query: String) :
    RecyclerView.Adapter<DiscoverAdapter.PodcastViewHolder>(), DiscoverGroup.OnResultsLoaded {

    // A search term (no "https") makes DiscoverGroup run an iTunes search; it goes into the URL
    // as is, so it is encoded here.
    private val discoverGroup = DiscoverGroup(query, query, URLEncoder.encode(query, "UTF-8"))

    /**
     * Replaces whatever list the recycler showed and starts the search.
     */
    fun setToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = this
        discoverGroup.startSearch(this)
    }

    override fun onLoaded(discoverGroup: DiscoverGroup) {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return discoverGroup.searchResults.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.app_view_search_result, parent, false)
        return PodcastViewHolder(view)
    }

    override fun onBindViewHolder(holder: PodcastViewHolder, position: Int) {
        val searchResult = discoverGroup.searchResults[position]!!
        val view = holder.itemView
        view.findViewById<TextView>(R.id.podcast_title).text = searchResult.title
        view.findViewById<TextView>(R.id.podcast_artist).text = searchResult.artist
        searchResult.loadImageIntoView(
            view.findViewById<ImageView>(R.id.podcast_image),
            PodcastSearchResult.IMAGE_SIZE_MEDIUM
        )
        view.setOnClickListener {
            PodcastPreviewPopup(view.context as Activity, searchResult)
        }
    }

    class PodcastViewHolder(podcastView: View) : RecyclerView.ViewHolder(podcastView)
}
