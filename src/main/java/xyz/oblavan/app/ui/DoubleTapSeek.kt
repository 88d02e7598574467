/*
 * Unless locked, a tap seeks ten seconds forward on the right half of the box or back on the left,
 * then updates the flash state so the UI can show the side and total jump.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.media3.exoplayer.ExoPlayer

internal class DoubleTapSeek(
    private val locked: MutableState<Boolean>,
    private val boxWidth: MutableIntState,
    private val player: ExoPlayer,
    private val flashSide: MutableIntState,
    private val flashAmt: MutableIntState,
    private val flashKey: MutableIntState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (locked.value) return
        // A tap exactly on the midline counts as left.
        val right = offset.x > boxWidth.intValue / 2f
        seekBy(player, if (right) 10_000L else -10_000L)
        val side = if (right) 1 else -1
        // Repeated taps on the same side add up the shown seek amount
        flashAmt.intValue = if (flashSide.intValue == side) flashAmt.intValue + 10 else 10
        flashSide.intValue = side
        // The key changes on every tap, even when the side and amount repeat, such as a third tap
        // that still shows 30.
        flashKey.intValue = flashKey.intValue + 1
    }
}
