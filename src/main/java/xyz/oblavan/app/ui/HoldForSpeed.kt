/*
 * Plays at double speed while a press is held past a delay, and restores the chosen speed on
 * release; presses are ignored while locked.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class HoldForSpeed(
    private val coroutineScope: CoroutineScope,
    private val player: ExoPlayer,
    private val locked: MutableState<Boolean>,
    private val fast: MutableState<Boolean>,
    private val speed: MutableFloatState,
) {
    // Holding for 450 ms plays at double speed until release
    suspend fun PressGestureScope.onPress(offset: Offset) {
        if (locked.value) return
        // The timer runs in the outer scope so it can fire while this press waits for release.
        val timer = coroutineScope.launch { delay(450); fast.value = true; player.setPlaybackSpeed(2.0f) }
        tryAwaitRelease(); timer.cancel()
        // A short press cancels the timer first, so fast stays false and speed is left untouched.
        if (fast.value) { fast.value = false; player.setPlaybackSpeed(speed.floatValue) }
    }
}
