/*
 * Lets the user pick work, relax and repeat counts on three pickers and starts the biofeedback
 * screen with a one-step config built from them. The picker values are read from private
 * preferences in onCreate and written back in onPause, using the same file name and keys, so the
 * last choice comes back on the next visit.
 */
package com.galdazo.stella.bio.activities

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.cloud.BiofeedbackConfig
import com.galdazo.stella.bio.cloud.BiofeedbackPart
import kotlinx.android.synthetic.main.activity_custom_biofeedback.*

class CustomBiofeedbackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_biofeedback)

        // The minimums are set before the stored values are loaded below; a key that was never
        // saved also falls back to 1.
        work.minValue = 1
        relax.minValue = 1
        repeats.minValue = 1

        // The preferences file is named after this class's simple name; onPause writes to the same
        // file.
        val prefs = getSharedPreferences(CustomBiofeedbackActivity::class.java.simpleName, Context.MODE_PRIVATE)
        work.value = prefs.getInt("work", 1)
        relax.value = prefs.getInt("relax", 1)
        repeats.value = prefs.getInt("repeats", 1)

        continue_button.setOnClickListener {
            val startIntent = BioFeedbackActivity.getStartIntent(this)

            startIntent.putExtra("biofeedback", BiofeedbackConfig().apply {
                channel = 0
                // This is the only step: the work and relax pickers are passed as floats and the
                // repeats picker as an int.
                steps.add(BiofeedbackPart(work.value.toFloat(), 0f, 5f, relax.value.toFloat(), 0.4f, null, repeats.value))
            })

            startActivity(startIntent)

            // Finishing here removes this screen from the back stack, so going back from the
            // biofeedback screen does not return to it.
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // The values are saved on every pause with apply, which writes in the background.
        getSharedPreferences(CustomBiofeedbackActivity::class.java.simpleName, Context.MODE_PRIVATE).edit()
                .putInt("work", work.value)
                .putInt("relax", relax.value)
                .putInt("repeats", repeats.value)
                .apply()
    }

}
