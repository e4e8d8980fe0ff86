/*
 * Flattens a list of sections into one RecyclerView list, where each visible section takes a
 * header row. That header is followed by one row per item, or by a single empty-message row when
 * the section has no items. findSection maps an adapter position back to its section and offset,
 * and view typing and binding both go through it. Item rows use the section's index in the full
 * section list plus one as their view type, so onCreateViewHolder can ask that section for its
 * layout and holder. Hidden sections take no rows.
 */
package com.galdazo.stella.bio.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.galdazo.stella.bio.R

class MainAdapter(private val context: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val headerType = 0
    private val footerType = -2
    private val emptyType = -1
    private val sections = ArrayList<Section<*>>()
    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(context)
    }

    // Returns the visible section at the given position and the offset in it; offset 0 is the section header
    private fun findSection(pos: Int): Pair<Section<*>, Int>? {
        var totalElems = 0
        val visibleSections = sections.filter { it.visible }

        for(i in visibleSections) {
            // An empty section still takes one row for its message, so each span is the header
            // plus max(1, size) rows: with sections of 2 and 0 items, the first covers positions 0
            // to 2 and the second 3 to 4.
            val sectionSize = Math.max(1, i.items.size)
            if(pos >= totalElems && pos <= totalElems + sectionSize)
                return Pair(i, pos - totalElems)

            totalElems += sectionSize + 1
        }

        return null
    }

    fun addSection(section: Section<*>) {
        sections.add(section)
    }

    override fun getItemCount(): Int {
        // Matches findSection's spans: sections of 2 and 0 items give 2 + 1 rows plus 2 headers, 5
        // in all.
        val visibleSections = sections.filter { it.visible }
        return visibleSections
                .map { Math.max(it.items.size, 1) }
                .fold(0) { acc, s ->  acc + s} + visibleSections.size
    }

    override fun getItemViewType(position: Int): Int {
        val section = findSection(position)
        if(section != null) {
            val (secObj, secPos) = section
            when {
                // The empty check comes first because an empty section's offset 1 is its message
                // row, not an item. Item types use the index in the full list, not among visible
                // sections, to match the lookup in onCreateViewHolder.
                secPos == 1 && secObj.items.isEmpty() -> return emptyType
                secPos == 0 -> return headerType
                else -> return sections.indexOf(secObj) + 1
            }
        }

        return headerType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = findSection(position)
        if(section != null) {
            val (secObj, secPos) = section
            // The holder's class decides what is bound; for item rows the offset is shifted back
            // by one past the header to give the item index.
            if (secObj.items.isEmpty() && holder is EmptySectionHolder) {
                holder.message.text = secObj.getEmptyMessage()
            } else if (holder is BindingViewHolder<*>) {
                (secObj as Section<Any?>).bind(holder, secPos - 1)
            } else if (holder is SectionHolder) {
                holder.sectionName.text = secObj.getName()
                holder.extraInfo.text = "${secObj.items.size}"
                // Cleared first so a recycled header doesn't keep another section's action; the
                // item count is replaced by the "more" label when the section offers a more
                // action.
                holder.extraInfo.setOnClickListener(null)

                val moreFun = secObj.moreAction()
                if(moreFun != null) {
                    holder.extraInfo.text = context.getText(R.string.more)
                    holder.extraInfo.setOnClickListener(FunctionClickListener(moreFun))
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            headerType -> {
                val view = inflater.inflate(R.layout.section_header, parent, false)
                return SectionHolder(view)
            }
            footerType -> {
                val view = inflater.inflate(R.layout.section_footer, parent, false)
                return SectionFooterHolder(view)
            }
            emptyType -> {
                val view = inflater.inflate(R.layout.empty_section, parent, false)
                return EmptySectionHolder(view)
            }
            else -> {
                val section = sections[viewType - 1]
                val view = inflater.inflate(section.getLayout(), parent, false)
                return section.getHolder(view)
            }
        }
    }
}
