/*
 * Tracks each drag movement by recomputing the position from the pointer's x and reporting it
 * through onScrub.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.PointerInputChange

/** Sürükleme sırasında konumu güncelle. */
internal class SeekBarDragMove(
    private val onScrub: (Long) -> Unit,
    private val dur: Long,
    private val wState: MutableIntState,
    private val dragPosState: MutableLongState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Consuming the change keeps other gesture handlers from acting on it, and dragAmount
        // is ignored.
        change.consume(); dragPosState.longValue = seekBarAt(dur, wState, change.position.x); onScrub(dragPosState.longValue)
    }
}
