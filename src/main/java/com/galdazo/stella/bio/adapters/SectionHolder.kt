/*
 * Row holder that looks up and exposes the section_name and extra_info text views of its layout.
 */
package com.galdazo.stella.bio.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galdazo.stella.bio.R

class SectionHolder(view: View) : RecyclerView.ViewHolder(view) {
    val sectionName: TextView = view.findViewById(R.id.section_name)
    val extraInfo: TextView = view.findViewById(R.id.extra_info)
}
