/*
 * Wraps a row view that has no data to bind.
 */
package com.galdazo.stella.bio.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class EmptyViewHolder(view: View)
  : RecyclerView.ViewHolder(view)
