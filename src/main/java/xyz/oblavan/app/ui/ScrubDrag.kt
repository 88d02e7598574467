/*
 * Turns drag deltas into a pending scrub position: each call adds the delta to the shared total,
 * scales it by box width from the start position and writes the clamped result to scrubMs without
 * seeking the player.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

internal class ScrubDrag(
    private val total: Ref.FloatRef,
    private val player: ExoPlayer,
    private val start: Ref.LongRef,
    private val boxW: MutableIntState,
    private val scrubMs: MutableState<Long?>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        // The total is cumulative for the whole drag, so with a box 1000 wide a total of 250 adds
        // 30000 ms to start.
        total.element += dragAmount
        // An unknown or non-positive duration becomes Long.MAX_VALUE, which leaves only the lower
        // bound of 0.
        val dur = player.duration.let { if (it <= 0 || it == C.TIME_UNSET) Long.MAX_VALUE else it }
        // A drag across the full width moves the position by 120 seconds
        scrubMs.value = (start.element + (total.element / boxW.intValue * 120_000L).toLong())
            .coerceIn(0, dur)
    }
}
