/*
 * Starts a seek-bar drag: it raises the dragging flag, stores in dragPosDelegate the position that
 * seekBarAt computes from the touch x, and reports it through onScrub. SeekBarDragMove and
 * SeekBarDragEnd then continue from that shared state.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Sürükleme başlangıcında konumu ayarla. */
internal class SeekBarDrag(
    private val onScrub: (Long) -> Unit,
    private val draggingDelegate: MutableState<Boolean>,
    private val dur: Long,
    private val wDelegate: MutableIntState,
    private val dragPosDelegate: MutableLongState,
) : (Offset) -> Unit {
    override fun invoke(p: Offset) {
        draggingDelegate.value = true
        dragPosDelegate.longValue = seekBarAt(dur, wDelegate, p.x)
        onScrub(dragPosDelegate.longValue)
    }
}
