/*
 * Finishes a drag by clearing the dragging flag and committing to onEnd the last position left in
 * dragPosState by SeekBarDragStart or SeekBarDragMove.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Sürükleme bittiğinde sürüklemeyi bitir ve son konumu uygula. */
internal class SeekBarDragEnd(
    private val onEnd: (Long) -> Unit,
    private val draggingState: MutableState<Boolean>,
    private val dragPosState: MutableLongState,
) : () -> Unit {
    override fun invoke() { draggingState.value = false; onEnd(dragPosState.longValue) }
}
