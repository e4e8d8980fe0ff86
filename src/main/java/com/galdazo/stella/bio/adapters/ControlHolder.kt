/*
 * Caches the icon and title views of one inflated control row so an adapter can fill them on every
 * bind without repeated lookups.
 */
package com.galdazo.stella.bio.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.galdazo.stella.bio.R

class ControlHolder(view: View): RecyclerView.ViewHolder(view) {
    val controlIcon: ImageView = view.findViewById(R.id.icon)
    val controlName: TextView = view.findViewById(R.id.title)
}
