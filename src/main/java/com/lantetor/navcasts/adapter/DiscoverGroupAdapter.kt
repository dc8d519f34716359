/*
 * Builds a vertical list of discover groups from string-array resources, looking up each group's
 * own array by its name. setToRecyclerView must run first: it fills discoverGroups, then installs
 * a layout manager and this adapter. Each bound row gets a fresh DiscoverFeedAdapter on its nested
 * RecyclerView.
 */
package com.lantetor.navcasts.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.navcasts.R
import com.lantetor.navcastslibrary.App
import com.lantetor.navcastslibrary.model.DiscoverGroup

class DiscoverGroupAdapter : RecyclerView.Adapter<DiscoverGroupAdapter.DiscoverGroupViewHolder>() {

    /**
     * Only setToRecyclerView fills this and never clears it, so a second call appends every group
     * again.
     */
    private val discoverGroups: MutableList<DiscoverGroup> = mutableListOf()

    fun setToRecyclerView(recyclerView: RecyclerView) {
        val discoveryGroupStringArray =
            App.getAppContext().resources.getStringArray(R.array.discover_groups)
        for (discoveryGroup in discoveryGroupStringArray) {
            // If no array resource matches the group name, getIdentifier returns 0 and the
            // following getStringArray throws.
            val stringArrayId = App.getAppContext().resources.getIdentifier(
                discoveryGroup, "array", App.getAppContext().packageName
            )
            val feeds = App.getAppContext().resources.getStringArray(stringArrayId)
            // Each group's array needs at least two entries, or the indexing throws.
            discoverGroups.add(DiscoverGroup(discoveryGroup, feeds[0], feeds[1]))
        }

        // Attach a vertical linear layout manager and this adapter
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            adapter = this@DiscoverGroupAdapter
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoverGroupViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_discover_feed, parent, false)
        return DiscoverGroupViewHolder(view)
    }

    override fun getItemCount(): Int {
        return discoverGroups.size
    }

    override fun onBindViewHolder(holder: DiscoverGroupViewHolder, position: Int) {
        val groupView = holder.itemView
        val nameView = groupView.findViewById<TextView>(R.id.name)
        nameView.text = discoverGroups[position].title
        val discoverGroup = discoverGroups[position]
        // The nested adapter is rebuilt on every bind, so a recycled row shows the group at its
        // new position.
        val discoverFeedAdapter= DiscoverFeedAdapter(discoverGroup)
        val recyclerView= groupView.findViewById<RecyclerView>(R.id.recycler_view)
        discoverFeedAdapter.setToRecyclerView(recyclerView)
    }


    class DiscoverGroupViewHolder(groupView: View) : RecyclerView.ViewHolder(
        groupView
    )
}
