/*
 * Lists an app profile's controls for selection, each row showing only the control's name and
 * icon, with no channel data. Controls are copied once at construction, and rows are inflated from
 * the control_info layout into ControlHolder views.
 */
package com.galdazo.stella.bio.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.components.getControlIcon
import com.galdazo.stella.bio.profiles.AppProfile

class ControlsSelectorListAdapter(private val context: Context,
                          appProfile: AppProfile):
    RecyclerView.Adapter<ControlHolder>() {

    private val controls = ArrayList(appProfile.controls.values)
    private val inflaterLazy = lazy { LayoutInflater.from(context) }
    private val inflater get() = inflaterLazy.value

    override fun getItemCount() = controls.size

    override fun onBindViewHolder(holder: ControlHolder, position: Int) {
        val control = controls[position]
        // Optional controls have their name wrapped in the optional_control format string.
        holder.controlName.text = if (control.optional)
            context.getString(R.string.optional_control, control.name.get())
        else control.name.get()

        holder.controlIcon.setImageDrawable(context.getControlIcon(control.icon))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ControlHolder {
        val view = inflater.inflate(R.layout.control_info, parent, false)
        return ControlHolder(view)
    }

}
