/*
 * A click listener that runs the given InternalApp's action.
 */
package com.galdazo.stella.bio.adapters

import android.view.View

internal class InternalAppClickListener(private val app: InternalApp) : View.OnClickListener {
    override fun onClick(view: View) {
        app.action()
    }
}
