/*
 * Shows Message items as rows of the message_item layout under the messages section title. Each
 * holder looks up its title, content and icon views once. On bind, it fills them from a Message,
 * loads the icon through Picasso over a placeholder, and sets a row click that runs the message's
 * action.
 */
package com.galdazo.stella.bio.adapters

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.squareup.picasso.Picasso

class MessageSection(private val context: Activity) : Section<Message>() {

    override fun getHolder(view: View) = object : BindingViewHolder<Message>(view) {
        val title: TextView = view.findViewById(R.id.title)
        val content: TextView = view.findViewById(R.id.content)
        val icon: ImageView = view.findViewById(R.id.icon)
        override fun bind(data: Message) {
            title.text = data.title
            content.text = data.content
            // Only a non-empty icon URL is loaded; otherwise a recycled row drops the previous
            // message's icon and any load still pending for it.
            if (!data.icon.isNullOrEmpty()) {
                Picasso.with(context).load(data.icon).placeholder(R.drawable.ic_message_black_48dp).into(icon)
            } else {
                Picasso.with(context).cancelRequest(icon)
                icon.setImageResource(R.drawable.ic_message_black_48dp)
            }
            // The listener is replaced on every bind, so a recycled row never runs an earlier
            // message's action; a null action makes the click do nothing.
            view.setOnClickListener { data.action?.invoke() }
        }
    }

    private val pm by lazy { context.packageManager }

    override fun getLayout(): Int = R.layout.message_item

    override fun getName(): String = context.getString(R.string.messages_section_title)
}
