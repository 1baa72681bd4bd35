/*
 * Plays a timed dice-roll cue: three ticks, each a short tone plus a vibration, at narrowing gaps,
 * then a closing prompt tone with no vibration. A null tone generator or vibrator just skips that
 * channel.
 */
package com.example.ui.tools

import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import kotlinx.coroutines.delay

internal suspend fun playRollSound(toneGenerator: ToneGenerator?, vibrator: Vibrator?) {
    // The delays total 1150 ms, and cancelling the calling coroutine stops the cue at whichever
    // delay it is waiting in.
    delay(420)
    playTick(toneGenerator, vibrator, ToneGenerator.TONE_PROP_BEEP2, 35, 45L)
    delay(320)
    playTick(toneGenerator, vibrator, ToneGenerator.TONE_PROP_BEEP, 25, 30L)
    delay(210)
    playTick(toneGenerator, vibrator, ToneGenerator.TONE_PROP_ACK, 20, 18L)
    delay(200)
    try {
        toneGenerator?.startTone(ToneGenerator.TONE_PROP_PROMPT, 45)
    } catch (_: Exception) { }
}

private fun playTick(toneGenerator: ToneGenerator?, vibrator: Vibrator?, tone: Int, toneMs: Int, vibrateMs: Long) {
    // If the tone throws, the tick returns without vibrating.
    try {
        toneGenerator?.startTone(tone, toneMs)
    } catch (_: Exception) { return }
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(vibrateMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION") vibrator?.vibrate(vibrateMs)
        }
    } catch (_: Exception) { }
}
