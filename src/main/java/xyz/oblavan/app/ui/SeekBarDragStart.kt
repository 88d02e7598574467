/*
 * Starts a seek-bar drag: it raises the dragging flag, stores in dragPosState the position that
 * seekBarAt computes from the touch x, and reports it through onScrub. SeekBarDragMove and
 * SeekBarDragEnd then continue from that shared state.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Sürükleme başlangıcında konumu ayarla. */
internal class SeekBarDragStart(
    private val onScrub: (Long) -> Unit,
    private val draggingState: MutableState<Boolean>,
    private val dur: Long,
    private val wState: MutableIntState,
    private val dragPosState: MutableLongState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        draggingState.value = true
        dragPosState.longValue = seekBarAt(dur, wState, offset.x)
        onScrub(dragPosState.longValue)
    }
}
