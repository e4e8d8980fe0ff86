/*
 * A compound view inflates a layout with increment and decrement buttons and a text showing the
 * current number. Every write to `value` updates the text. The buttons never take the number below
 * `minValue`, and there is no upper bound.
 */
package com.galdazo.stella.bio.components

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import com.galdazo.stella.bio.R

class NumberSelector(context: Context, params: AttributeSet?) : ConstraintLayout(context, params) {
    private val inflater = LayoutInflater.from(context)

    /**
     * A direct assignment is not clamped to minValue; only the decrement button and the minValue
     * setter enforce it.
     */
    var value = 0
        set(value) {
            field = value
            refreshValue()
        }

    var minValue = 0
        set(value) {
            field = value
            // For example, with value 2, setting minValue to 5 raises value to 5.
            if (this.value < value) {
                this.value = value
                refreshValue()
            }
        }

    init {
        inflater.inflate(R.layout.number_selector, this, true)

        findViewById<Button>(R.id.increment).setOnClickListener {
            value += 1
            refreshValue()
        }

        findViewById<Button>(R.id.decrement).setOnClickListener {
            // At the minimum the click does nothing; for example, with min 0 and value 0 the value
            // stays 0.
            if (value > minValue) {
                value -= 1
                refreshValue()
            }
        }
    }

    private fun refreshValue() {
        findViewById<TextView>(R.id.number_value).text = "" + value
    }
}
