// Stand-in for the kotlinx.android.synthetic views of activity_biofeedback (a compiler plugin
// that Kotlin 2 no longer has): each property looks its view up by id.
package kotlinx.android.synthetic.main.activity_biofeedback

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.components.chart.DataChart

/**
 * Each read calls findViewById; the synthetic plugin cached views per activity.
 */
val Activity.chart: DataChart get() = findViewById(R.id.chart)
val Activity.status_text: TextView get() = findViewById(R.id.status_text)
val Activity.activity_title: TextView get() = findViewById(R.id.activity_title)
val Activity.back_button: View get() = findViewById(R.id.back_button)
val Activity.panels: LinearLayout get() = findViewById(R.id.panels)
