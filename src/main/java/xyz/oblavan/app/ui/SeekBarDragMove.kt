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
    private val wDelegate: MutableIntState,
    private val dragPosDelegate: MutableLongState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(ch: PointerInputChange, f: Float) {
        // Consuming the change keeps other gesture handlers from acting on it, and the drag amount
        // f is ignored.
        ch.consume(); dragPosDelegate.longValue = seekBarAt(dur, wDelegate, ch.position.x); onScrub(dragPosDelegate.longValue)
    }
}
