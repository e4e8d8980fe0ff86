/*
 * A list adapter shows the app profiles followed by one fixed chart entry that always comes last.
 * setProfiles copies a new list in and calls notifyDataSetChanged. That override sorts the
 * profiles before notifying, so every refresh puts them back in order. getView reuses or inflates
 * a row and resets every field on it.
 */
package com.galdazo.stella.bio.adapters

import android.app.Activity
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.profiles.AppProfile
import java.util.Collections

class AppProfileAdapter(private val context: Activity) : BaseAdapter() {
    private val profiles: MutableList<AppProfile> = mutableListOf()
    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
    private val pm : PackageManager by lazy { context.packageManager }

    /**
     * The extra slot is the chart row, so with no profiles the count is 1 and position 0 is the
     * chart.
     */
    override fun getCount(): Int {
        return profiles.size + 1
    }

    /**
     * Positions at or past profiles.size return the string "chart" instead of a profile, so
     * callers must check the type.
     */
    override fun getItem(position: Int): Any {
        return if (position >= profiles.size) "chart" else profiles[position]
    }

    override fun getItemId(position: Int): Long {
        // Profile ids come from the package name's hash, so an id stays with its app after sorting
        // moves it.
        return if (position >= profiles.size) 0 else profiles[position].packageName.hashCode().toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.app_profile_item, parent, false)

        val nameView = view.findViewById<TextView>(R.id.title)
        val descrView = view.findViewById<TextView>(R.id.description)
        val extraView = view.findViewById<TextView>(R.id.extra_info)
        val iconView = view.findViewById<ImageView>(R.id.icon)


        if (position >= profiles.size) {
            nameView.text = context.getString(R.string.signal_chart)
            descrView.text = context.getString(R.string.signal_chart_descr)

            iconView.setImageResource(R.drawable.ic_show_chart_black_48dp)
            // A recycled view may still hold a channel count from a profile row.
            extraView.text = null
            return view
        }

        val profile = profiles[position]

        nameView.text = profile.name.get()
        descrView.text = profile.shortDescription.get()
        extraView.text = context.resources.getQuantityString(R.plurals.channels, profile.controls.size, profile.controls.size)

        // It returns early when the icon loads; NameNotFoundException falls through to the generic
        // icon, which also replaces a stale icon in a recycled view.
        try {
            iconView.setImageDrawable(pm.getApplicationIcon(profile.packageName))
            return view
        } catch (e: PackageManager.NameNotFoundException) {
            // do nothing
        }

        iconView.setImageResource(R.drawable.ic_videogame_asset_black_48dp)
        return view
    }

    override fun notifyDataSetChanged() {
        // Sort order: lower featured first, then fewer controls, then installed apps, then name
        // ignoring case.
        Collections.sort(profiles, object : Comparator<AppProfile> {
            override fun compare(first: AppProfile, second: AppProfile): Int {
                if (first.featured != second.featured)
                    return if (first.featured < second.featured) -1 else 1
                val firstChannelCount = first.controls.size
                val secondChannelCount = second.controls.size
                if (firstChannelCount != secondChannelCount)
                    return if (firstChannelCount < secondChannelCount) -1 else 1
                var firstInstalled = false
                var secondInstalled = false
                // getApplicationInfo throws for unknown packages, and this check runs on every
                // comparison.
                try {
                    pm.getApplicationInfo(first.packageName, 0)
                    firstInstalled = true
                } catch (e: PackageManager.NameNotFoundException) {
                }

                try {
                    pm.getApplicationInfo(second.packageName, 0)
                    secondInstalled = true
                } catch (e: PackageManager.NameNotFoundException) {
                }


                if (firstInstalled && !secondInstalled) return -1
                if (secondInstalled && !firstInstalled) return 1

                // A null first name counts as equal, and a null second name is compared as the
                // empty string.
                return first.name?.get()?.compareTo(second.name?.get() ?: "", ignoreCase = true) ?: 0
            }
        })
        super.notifyDataSetChanged()
    }

	/**
	 * A null list is ignored and leaves the current profiles shown.
	 */
	fun setProfiles(apps: List<AppProfile>?) {
        if (apps != null) {
            this.profiles.clear()
            this.profiles.addAll(apps)
            this.notifyDataSetChanged()
        }
	}
}
