/*
 * Holds the views of one calibration row, pairing a channel status indicator and channel label
 * with the control's title and icon. All four are looked up once, when the holder is created.
 */
package com.galdazo.stella.bio.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.components.ChannelStatusIndicator

class ControlInfoHolder(view: View): RecyclerView.ViewHolder(view) {

  /**
   * The expected type here is a custom view, so the layout must place that view type at this id or
   * the lookup fails.
   */
  val channelStatus: ChannelStatusIndicator = view.findViewById(R.id.channel_icon)
  val channelName: TextView = view.findViewById(R.id.channel_name)
  val controlName: TextView = view.findViewById(R.id.title)
  val controlIcon: ImageView = view.findViewById(R.id.icon)

}
