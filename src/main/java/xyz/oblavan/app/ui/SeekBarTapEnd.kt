/*
 * Turns a tap's x coordinate into a position through seekBarAt, using dur and wDelegate, and
 * passes it straight to onEnd.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset

/** Dokunulan konumu uygula. */
internal class SeekBarTapEnd(
    private val onEnd: (Long) -> Unit,
    private val dur: Long,
    private val wDelegate: MutableIntState,
) : (Offset) -> Unit {
    override fun invoke(p: Offset) = onEnd(seekBarAt(dur, wDelegate, p.x))
}
