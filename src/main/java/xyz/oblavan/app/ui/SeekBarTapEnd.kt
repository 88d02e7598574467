/*
 * Turns a tap's x coordinate into a position through seekBarAt, using dur and wState, and
 * passes it straight to onEnd.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset

/** Dokunulan konumu uygula. */
internal class SeekBarTapEnd(
    private val onEnd: (Long) -> Unit,
    private val dur: Long,
    private val wState: MutableIntState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = onEnd(seekBarAt(dur, wState, offset.x))
}
