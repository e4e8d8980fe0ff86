// Stand-in for another app that has the input focus: the system's part of starting input in it,
// so that an input method's current input connection records the keys typed into it.
package standin

import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import java.util.Collections

class FocusedApp(private val packageName: String) {
    val keys: MutableList<KeyEvent> = Collections.synchronizedList(ArrayList())

    fun focus(keyboard: InputMethodService) {
        val connection = object : BaseInputConnection(View(keyboard), false) {
            override fun sendKeyEvent(event: KeyEvent): Boolean {
                keys += event
                return true
            }
        }
        val info = EditorInfo().also { it.packageName = packageName }
        // This is called directly by reflection, with restarting false, where the system would
        // start input through the input method's binding.
        InputMethodService::class.java.getDeclaredMethod("doStartInput",
                android.view.inputmethod.InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType)
                .apply { isAccessible = true }
                .invoke(keyboard, connection, info, false)
    }
}
