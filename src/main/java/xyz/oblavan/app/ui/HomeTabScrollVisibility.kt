/*
 * Compares each (index, offset) pair with the reference position kept in the shared lastIdx and
 * lastOff refs and sets barVisible.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Hides the bar while scrolling down and shows it again when scrolling up or near the top.
internal class HomeTabScrollVisibility(
    private val lastIdx: Ref.IntRef,
    private val lastOff: Ref.IntRef,
    private val barVisible: MutableState<Boolean>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(
        value: Pair<Int, Int>
    ) {
        // Only a move past 12 pixels within one item, or a move to another item, counts and
        // becomes the new reference; for example, reference (3, 100) followed by (3, 120) hides
        // the bar.
        val outsideAbove =
            (value.first > lastIdx.element || (value.first == lastIdx.element && value.second > lastOff.element + 12))
        val outsideBelow =
            (value.first < lastIdx.element || (value.first == lastIdx.element && value.second < lastOff.element - 12))
        val nearTop =
            ((value.first == 0) && (value.second < 60))
        // Index 0 with an offset below 60 overrides the scroll direction, so the bar stays shown.
        if (nearTop) {
            barVisible.value = true
        } else if (outsideAbove) {
            barVisible.value = false
        } else if (outsideBelow) {
            barVisible.value = true
        }
        if (outsideAbove || outsideBelow) {
            lastIdx.element = value.first
            lastOff.element = value.second
        }
    }
}
