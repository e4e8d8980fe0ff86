/*
 * Plays one sound at a time from a set of clips keyed by any value, each wrapping a MediaPlayer
 * built from a resource id. The `call` method pauses every other clip that is playing, then
 * restarts the requested one from its start. Each clip tracks `playing` and `prepared` flags,
 * which the player's completion and prepared listeners keep in step. The `stopAll` method leaves
 * clips unprepared until async preparation finishes, and `dispose` releases them for good.
 */
package com.galdazo.stella.bio.components

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

class AudioPlayer(val context: Context, map: Map<Any, Int>) {

    internal class SoundClip(context: Context, sound: Int) {
        private val className = javaClass.simpleName
        val player = MediaPlayer.create(context, sound)
        private var playing = false
        /**
         * Starts true because MediaPlayer.create hands back a player that is already prepared.
         */
        private var prepared = true

        init {
            player.setOnPreparedListener { setPrepared(true) }
            // Clearing the flag on completion lets the next play() start the clip again.
            player.setOnCompletionListener { setPlaying(false) }
        }

        fun setPlaying(playing: Boolean) {
            this.playing = playing
        }

        fun setPrepared(prepared: Boolean) {
            this.prepared = prepared
        }

        fun isPlaying() = playing

        fun pause() {
            if (playing && prepared) {
                player.pause()
                playing = false
            }
        }

        fun play() {
            // Ignored while the clip is already playing, or after stopAll until the prepared
            // listener sets prepared back to true.
            if (!playing && prepared) {
                try {
                    // Rewinding means a clip paused by call() restarts from the beginning, not
                    // from where it stopped.
                    player.seekTo(0)
                    player.start()
                    playing = true
                } catch (e: Exception) {
                    Log.e(className, "Audio play error", e)
                }
            }
        }

        fun release() {
            player.release()
        }
    }

    private val className = javaClass.simpleName

    private val players: Map<Any, SoundClip>

    init {
        players = map.mapValues { SoundClip(context, it.value) }
    }

    fun call(sound: Any) {
        players.forEach {
            // Keys are compared with equals, so a clip whose key matches the requested sound keeps
            // playing.
            if (it.value.isPlaying() && it.key != sound)
                it.value.pause()
        }

        // An unknown key plays nothing, but the other clips have still been paused.
        players[sound]?.play()
    }

    /**
     * A stopped player must be prepared again before it can start; play() waits for that.
     */
    fun stopAll() {
        players.values.forEach {
            it.player.stop()
            it.setPlaying(false)
            it.setPrepared(false)
            it.player.prepareAsync()
        }
    }

    fun dispose() {
        players.values.forEach {
            it.player.stop()
            it.release()
        }
    }
}
