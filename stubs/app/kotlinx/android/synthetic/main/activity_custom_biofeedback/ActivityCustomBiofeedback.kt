// Stand-in for the kotlinx.android.synthetic views of activity_custom_biofeedback (a compiler
// plugin that Kotlin 2 no longer has): each property looks its view up by id.
package kotlinx.android.synthetic.main.activity_custom_biofeedback

import android.app.Activity
import android.widget.Button
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.components.NumberSelector

/**
 * Looked up anew on each read; the plugin cached them.
 */
val Activity.work: NumberSelector get() = findViewById(R.id.work)
val Activity.relax: NumberSelector get() = findViewById(R.id.relax)
val Activity.repeats: NumberSelector get() = findViewById(R.id.repeats)
val Activity.continue_button: Button get() = findViewById(R.id.continue_button)
