/*
 * Holds the message text of a list section that has no items to show.
 */
package com.galdazo.stella.bio.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.galdazo.stella.bio.R

class EmptySectionHolder(view: View): RecyclerView.ViewHolder(view) {
  val message: TextView = view.findViewById(R.id.empty_message)
}
