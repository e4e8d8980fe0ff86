/*
 * Row holder that looks up and exposes the layout's title view as emptyMessage.
 */
package com.galdazo.stella.bio.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galdazo.stella.bio.R

class NoItemsViewHolder( view: View): RecyclerView.ViewHolder(view) {
    val emptyMessage: TextView = view.findViewById(R.id.title)
}
