package com.lantetor.navcasts.adapter

import androidx.recyclerview.widget.LinearLayoutManager

import com.lantetor.navcasts.R
import com.lantetor.navcastslibrary.model.DiscoverGroup

import java.net.URLEncoder

/**
 * The podcasts an iTunes search finds for a query, one row each; set to a recycler, it replaces
 * whatever list that showed. A tap opens the preview.
 */
// A search term (no "https") makes DiscoverGroup run an iTunes search; it goes into the URL as is,
// so it is encoded here.
class DiscoverAdapter(query: String) : DiscoverFeedAdapter(
    DiscoverGroup(query, query, URLEncoder.encode(query, "UTF-8")),
    LinearLayoutManager.VERTICAL,
    R.layout.app_view_search_result
)
