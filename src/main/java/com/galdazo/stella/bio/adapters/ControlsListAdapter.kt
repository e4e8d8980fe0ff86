/*
 * Lists every control of an app profile as a row showing its name, its icon, the channel it reads
 * from and that channel's live status. Rows are bound from a copy of the profile's controls taken
 * at construction. Channel statuses arrive later through updateChannelStatus, are cached by
 * channel number, and trigger a full rebind whenever one changes. When a calibration is passed in,
 * channel numbers come from it instead of from the profile.
 */
package com.galdazo.stella.bio.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.components.getControlIcon
import com.galdazo.stella.bio.driver.SingleChannelStatus
import com.galdazo.stella.bio.profiles.AppProfile
import com.galdazo.stella.bio.profiles.AppProfileCalibration

class ControlsListAdapter(private val context: Context,
                          appProfile: AppProfile,
                          private val calibration: AppProfileCalibration?):
    RecyclerView.Adapter<ControlInfoHolder>() {

    /**
     * This is a copy, so later changes to the profile's map are not reflected, and row order
     * follows the map's value order.
     */
    private val controls = ArrayList(appProfile.controls.values)
    private val inflaterLazy = lazy { LayoutInflater.from(context) }
    private val inflater get() = inflaterLazy.value
    /**
     * Holds the last status seen for each channel id. It stays empty until updateChannelStatus
     * runs, so indicators are first given a null status.
     */
    private val channelStatuses = HashMap<Int, SingleChannelStatus>()

    override fun getItemCount() = controls.size

    override fun onBindViewHolder(holder: ControlInfoHolder, position: Int) {
        val control = controls[position]
        holder.controlName.text = if (control.optional)
            context.getString(R.string.optional_control, control.name.get())
        else control.name.get()

        // With a calibration only its channel counts; without one the profile's channel is used
        val channelId = if (calibration != null) calibration.channels?.get(control.id)?.channel else control.channel
        // Holders are recycled, so the indicator is hidden first. Otherwise a row whose control
        // has no channel would keep the previous row's indicator.
        holder.channelStatus.visibility = View.INVISIBLE
        if (channelId != null) {
            holder.channelStatus.setChannel(channelId)
            holder.channelStatus.setChannelStatus(channelStatuses[channelId])
            // Channels are shown 1-based: channel 0 displays as 1. An internal channel
            // uses the channel_int label.
            holder.channelName.text = if (channelStatuses[channelId]?.internal == true)
                context.getString(R.string.channel_int, channelId + 1)
            else
                context.getString(R.string.channel, channelId + 1)
            holder.channelStatus.visibility = View.VISIBLE
        }
        holder.controlIcon.setImageDrawable(context.getControlIcon(control.icon))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ControlInfoHolder {
        val view = inflater.inflate(R.layout.channel_calibration, parent, false)
        return ControlInfoHolder(view)
    }

    fun updateChannelStatus(status: SingleChannelStatus) {
        // Repeated equal statuses cause no redraw, but any change rebinds every row, not only the
        // rows on that channel.
        if (channelStatuses[status.channel] != status) {
            channelStatuses[status.channel] = status
            notifyDataSetChanged()
        }
    }

}
