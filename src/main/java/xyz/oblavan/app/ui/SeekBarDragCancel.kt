/*
 * Clears the dragging flag on cancel without calling any callback, so no position is committed.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

/** Sürükleme iptal edildiğinde sürüklemeyi bitir. */
internal class SeekBarDragCancel(
    private val draggingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        draggingState.value = false
    }
}
