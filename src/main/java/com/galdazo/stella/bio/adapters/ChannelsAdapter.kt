/*
 * A RecyclerView adapter tracks channel statuses in a list of controlsCount slots. A null slot is
 * shown as an empty row. When every slot is null, or there are none, a single "no channels
 * connected" row is shown instead. setChannelState places connected channels into free slots,
 * clears disconnected ones, and then pads or trims the list back toward controlsCount.
 */
package com.galdazo.stella.bio.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.driver.SingleChannelStatus

class ChannelsAdapter(private val context: Activity, val controlsCount: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type ids only need to differ from each other and from 0, which is the channel row.
     */
    private val emptyViewType = 10
    private val noItemsViewType = 20
    /**
     * The list starts as controlsCount nulls, meaning every slot is free.
     */
    private val statuses: MutableList<SingleChannelStatus?> = MutableList(controlsCount) { null }
    private val inflater : LayoutInflater by lazy { LayoutInflater.from(context) }

    override fun getItemCount(): Int {
        // At least one row is always reported, so the placeholder can show when the list is empty.
        return Math.max(statuses.size, 1)
    }

    fun clearChannels() {
        statuses.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // This is checked first, so position 0 of an empty list never indexes statuses.
        if (statuses.filterNotNull().isEmpty()) {
            return noItemsViewType
        }
        if (statuses[position] == null) {
            return emptyViewType
        }

        return 0
    }

    fun getSelectedChannels(): List<Int?> {
        // It gives one entry per slot, holding that slot's channel number or null when the slot is
        // empty.
        return statuses.take(controlsCount).map { it?.channel }.toMutableList()
    }

    fun getStatuses(): List<SingleChannelStatus?> {
        return statuses
    }

    fun initWithStatuses(statuses: List<SingleChannelStatus?>?) {
        if (statuses != null) {
            this.statuses.clear()
            this.statuses.addAll(statuses)
        }
    }

    /**
     * Capacity equals the number of statuses given, including null slots.
     */
    constructor(context: Activity, statuses: List<SingleChannelStatus?>) : this(context, statuses.size) {
        this.statuses.clear()
        this.statuses.addAll(statuses)
    }

    /**
     * The two entries are swapped in place, and both indices must be non-null.
     */
    fun move(source: Int?, target: Int?) {
        val status = statuses[source!!]
        statuses[source] = statuses[target!!]
        statuses[target] = status

        notifyItemMoved(source, target)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChannelInfoHolder) {
            holder.channelIndicator.setChannelStatus(statuses[position])
            val label = if (statuses[position]?.internal == true) R.string.channel_int else R.string.channel
            // Channels are shown 1-based, so channel 0 appears as 1.
            holder.channelName.text = context.getString(label, (statuses[position]?.channel ?: 0) + 1)
        }

        if (holder is NoItemsViewHolder) {
            holder.emptyMessage.text = context.getString(R.string.no_channels_connected)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            noItemsViewType -> NoItemsViewHolder(inflater.inflate(R.layout.no_items_view, parent, false))
            emptyViewType -> EmptyViewHolder(inflater.inflate(R.layout.empty_view, parent, false))
            else -> ChannelInfoHolder(inflater.inflate(R.layout.channel_selection, parent, false))
        }
    }

    fun setChannelState(channelStatus: SingleChannelStatus) {
        // This finds the slot that already holds this channel, or -1 if none does.
        var index: Int = statuses.indexOfFirst { s -> s?.channel == channelStatus.channel && s != null }
        if (channelStatus.negativeConnected || channelStatus.positiveConnected) {
            if (index < 0) {
                index = statuses.indexOfFirst { c -> c == null }
                if (index >= 0) {
                    statuses[index] = channelStatus
                    notifyItemChanged(index)
                } else {
                    // The first entry takes the no-channels row, which was already shown.
                    statuses.add(channelStatus)
                    if (statuses.size == 1) notifyItemChanged(0) else notifyItemInserted(statuses.size - 1)
                }
            } else {
                statuses[index] = channelStatus
            }
        } else {
            // A disconnected channel frees its slot but keeps the row as an empty placeholder.
            if (index >= 0) {
                statuses[index] = null
                notifyItemChanged(index)
            }
        }

        // Correct any missing capacity
        if (statuses.size <= controlsCount - 1) {
            // This adds controlsCount minus size nulls; for example, capacity 4 with 2 entries
            // adds 2.
            repeat (controlsCount - 1 - statuses.size + 1, {
                statuses.add(null)
                if (statuses.size == 1) notifyItemChanged(0) else notifyItemInserted(statuses.size - 1)
            })
        }

        if (statuses.size - 1 >= controlsCount) {
            // Walking downward keeps the indices of unvisited entries valid. Only null entries
            // beyond capacity are removed: with capacity 2, [a, b, null, c] becomes [a, b, c].
            for (i in (statuses.size - 1) downTo controlsCount) {
                if (statuses[i] == null) {
                    statuses.removeAt(i)
                    notifyItemRemoved(i)
                }
            }
        }
    }

}
