/*
 * A Section shows app profiles using the same row layout as the profile list. Each row gets its
 * own holder, which binds the name, description, channel count and app icon. Tapping the row hands
 * that profile to the shared start dialog and shows it.
 */
package com.galdazo.stella.bio.adapters

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.dialogs.AppStartDialog
import com.galdazo.stella.bio.profiles.AppProfile

class AppSection(private val context: Activity, private val startDialog: AppStartDialog) : Section<AppProfile>() {
    private val pm: PackageManager by lazy { context.packageManager }

    override fun getName(): String {
        return context.getString(R.string.games_section_title)
    }

    override fun getEmptyMessage(): String {
        return context.getString(R.string.no_games)
    }

    override fun getHolder(view: View): BindingViewHolder<AppProfile> {
        // The views are looked up once per holder, so bind only sets their content when a row is
        // reused.
        return object : BindingViewHolder<AppProfile>(view) {
            val appName = view.findViewById<TextView>(R.id.title)
            val appDescription = view.findViewById<TextView>(R.id.description)
            val appExtra = view.findViewById<TextView>(R.id.extra_info)
            val icon = view.findViewById<ImageView>(R.id.icon)

            override fun bind(info: AppProfile) {
                appName.text = info.name.get()
                appDescription.text = info.shortDescription.get()
                appExtra.text = context.resources.getQuantityString(R.plurals.channels, info.controls.size, info.controls.size)

                // The listener is replaced on each bind, so a recycled row opens the profile it
                // now shows.
                view.setOnClickListener {
                    startDialog.setProfile(info)
                    startDialog.show()
                }

                // If the package is not installed, bind falls through to the generic game icon.
                try {
                    icon.setImageDrawable(pm.getApplicationIcon(info.packageName))
                    return
                } catch (e: PackageManager.NameNotFoundException) {
                    // do nothing
                }

                icon.setImageResource(R.drawable.ic_videogame_asset_black_48dp)
            }

        }
    }

    override fun getLayout(): Int {
        return R.layout.app_profile_item
    }
}
