package com.galdazo.stella.bio.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.components.ChannelStatusIndicator

/**
 * Holds the status indicator and name label of one channel row. Construction throws if the
 * layout lacks these ids.
 */
class ChannelInfoHolder(view: View) : RecyclerView.ViewHolder(view) {
    val channelIndicator: ChannelStatusIndicator
    val channelName: TextView

    init {
        channelIndicator = view.findViewById(R.id.channel_icon)
        channelName = view.findViewById(R.id.channel_name)
    }
}
