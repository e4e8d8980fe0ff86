/*
 * Turns a Kotlin lambda into a View click listener that runs it on each click.
 */
package com.galdazo.stella.bio.adapters

import android.view.View

internal class FunctionClickListener(private val action: () -> Unit) : View.OnClickListener {

    override fun onClick(view: View) {
        action()
    }
}
