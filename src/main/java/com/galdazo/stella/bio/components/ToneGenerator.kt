package com.galdazo.stella.bio.components

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.cos
import kotlin.math.sin

fun generateTone(freqHz: Double, durationMs: Int, perSec: Int): AudioTrack {
    //set duration of the sound
    val sampleRate = 44100
    var duration = durationMs
    // Milliseconds to samples, e.g. 100 ms gives 4410.
    duration = (duration / 1000.0 * sampleRate).toInt()
    // Clearing the lowest bit rounds down to even, e.g. 4411 becomes 4410.
    duration = duration and 1.inv() // make sure it is even
    //declare a sample array
    val numSamples = sampleRate * 2 * 2
    val sample = ShortArray(numSamples)
    // Silence after each burst so that perSec bursts fill one second (44100 samples); e.g.
    // 4410-sample bursts at 5 per second leave 4410.
    var gap = (numSamples / 4 - duration * perSec) / perSec
    if (gap < 0) {
        gap = 0
    }
    var i = 0
    val a = 0.54f
    val b = 1 - a
    // alternate windowed tone bursts and silence until the buffer is full
    outer@ while (i < numSamples) {
        for (k in 0..duration) {
            // Hamming window over the burst, from the burst's own start.
            val window = (a - b * cos(2.0 * k * Math.PI / (duration - 1))).toFloat()
            // Fundamental plus octave, halved so the sum stays within Short range.
            sample[i] = ((sin(i * (2 * Math.PI) / (sampleRate / freqHz)) + sin(i * (2 * Math.PI) / (sampleRate / (freqHz * 2)))) / 2 * window * Short.MAX_VALUE).toInt().toShort()
            i++
            if (i >= numSamples) {
                break@outer
            }
        }
        for (k in 0..gap) {
            sample[i++] = 0
            if (i >= numSamples) {
                break@outer
            }
        }
    }

    val audioTrack = AudioTrack(AudioManager.STREAM_MUSIC,
            sampleRate, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, numSamples * 2,
            AudioTrack.MODE_STATIC)
    audioTrack.write(sample, 0, sample.size)
    // Only the first second of the buffer loops, endlessly (-1).
    audioTrack.setLoopPoints(0, numSamples / 4, -1)

    return audioTrack
}
