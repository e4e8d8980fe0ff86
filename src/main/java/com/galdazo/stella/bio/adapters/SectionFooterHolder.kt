/*
 * Row holder that looks up and exposes the layout's see_more text view.
 */
package com.galdazo.stella.bio.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galdazo.stella.bio.R

class SectionFooterHolder(view: View) : RecyclerView.ViewHolder(view) {
    val seeMore: TextView = view.findViewById(R.id.see_more)
}
