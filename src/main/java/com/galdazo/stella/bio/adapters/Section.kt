/*
 * Typed row list for one section; subclasses give layout, holder and name, and may supply empty
 * text or a more action.
 */
package com.galdazo.stella.bio.adapters

import android.view.View

abstract class Section<T> {

    val items = ArrayList<T>()

    var visible = true

    fun add(item: T) {
        items.add(item)
    }

    fun addAll(item: Collection<T>) {
        items.addAll(item)
    }

    open fun moreAction(): (() -> Unit)? = null

    open fun getEmptyMessage(): String = ""

    fun bind(holder: BindingViewHolder<*>, pos: Int) {
        // The holder must come from this section's getHolder, or binding fails at run time.
        @Suppress("UNCHECKED_CAST")
        (holder as BindingViewHolder<T>).bind(items[pos])
    }

    fun replace(newItems: Collection<T>) {
        items.clear()
        items.addAll(newItems)
    }

    abstract fun getHolder(view: View): BindingViewHolder<T>

    abstract fun getLayout(): Int

    abstract fun getName(): String
}
