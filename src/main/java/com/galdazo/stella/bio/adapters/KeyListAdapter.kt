/*
 * Lists every KeyCode by its niceName, in the order values() returns them. Items are built once at
 * construction, so count, items and views all refer to the same fixed list. getView reuses
 * convertView when one is given and inflates key_item only otherwise.
 */
package com.galdazo.stella.bio.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.keys.KeyCode

class KeyListAdapter(context: Activity) : BaseAdapter() {
    private val items: List<KeyItem> = KeyCode
            .values()
            .map { KeyItem(it.niceName(), it) }
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // KeyItem doesn't override hashCode, so the id is the object's identity hash, which stays
        // fixed while this adapter keeps its item list.
        return getItem(position).hashCode().toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]

        val current = convertView
                ?: inflater.inflate(R.layout.key_item, parent, false)
        current.findViewById<TextView>(R.id.key_name).text = item.name

        return current
    }

    class KeyItem(var name: String, var keyCode: KeyCode)
}
