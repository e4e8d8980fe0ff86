/*
 * Maps a fixed set of key codes to display labels. getKeyCode finds the entry for a code by a
 * linear scan of the values in declaration order.
 */
package com.galdazo.stella.bio.keys

import android.view.KeyEvent

/**
 * The keys a channel can send, in the order the key list shows them.
 */
enum class KeyCode(val code: Int, private val label: String) {
    UP(KeyEvent.KEYCODE_DPAD_UP, "Up"),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN, "Down"),
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT, "Left"),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT, "Right"),
    SPACE(KeyEvent.KEYCODE_SPACE, "Space"),
    ENTER(KeyEvent.KEYCODE_ENTER, "Enter"),
    /**
     * Fallback entry for codes that are not listed, and its label is what those codes show.
     */
    UNKNOWN(KeyEvent.KEYCODE_UNKNOWN, "?");

    fun niceName(): String = label

    companion object {
        /** Never null: a code that is not listed gives UNKNOWN. */
        @JvmStatic
        fun getKeyCode(code: Int): KeyCode = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
