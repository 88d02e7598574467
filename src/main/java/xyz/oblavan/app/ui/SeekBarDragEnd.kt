/*
 * Finishes a drag by clearing the dragging flag and committing to onEnd the last position left in
 * dragPosDelegate by SeekBarDrag or SeekBarDragMove.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Sürükleme bittiğinde sürüklemeyi bitir ve son konumu uygula. */
internal class SeekBarDragEnd(
    private val onEnd: (Long) -> Unit,
    private val draggingDelegate: MutableState<Boolean>,
    private val dragPosDelegate: MutableLongState,
) : () -> Unit {
    override fun invoke() { draggingDelegate.value = false; onEnd(dragPosDelegate.longValue) }
}
