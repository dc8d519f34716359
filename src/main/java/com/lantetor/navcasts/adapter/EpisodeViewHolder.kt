package com.lantetor.navcasts.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Holds no view references; the adapters look views up on each bind.
 */
class EpisodeViewHolder(episodeView: View) : RecyclerView.ViewHolder(episodeView)
