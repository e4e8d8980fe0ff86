/*
 * Supplies MainAdapter with a section of in-app entries, giving its title, the app_profile_item
 * layout and a holder that fills a row from an InternalApp. MainAdapter inflates the layout from
 * getLayout and hands the view to getHolder. The holder looks up its views once, and bind sets
 * text and icon from the entry's resource ids.
 */
package com.galdazo.stella.bio.adapters

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galdazo.stella.bio.R

class InternalAppsSection(private val context: Activity) : Section<InternalApp>() {
    private val pm: PackageManager by lazy {
        context.packageManager
    }

    override fun getHolder(view: View): BindingViewHolder<InternalApp> {
        return object : BindingViewHolder<InternalApp>(view) {
            override fun bind(data: InternalApp) {
                appName.text = context.getString(data.name)
                appDescription.text = context.getString(data.descr)
                icon.setImageResource(data.icon)
                // Set on every bind, so a recycled row runs the action of the entry it now shows.
                view.setOnClickListener(InternalAppClickListener(data))
            }

            val appDescription: TextView = view.findViewById(R.id.description)

            val appExtra: TextView = view.findViewById(R.id.extra_info)

            val appName: TextView = view.findViewById(R.id.title)

            val icon: ImageView = view.findViewById(R.id.icon)
        }
    }

    override fun getLayout(): Int = R.layout.app_profile_item

    override fun getName(): String {
            return context.getString(R.string.internal_apps_section_title)
        }
}
