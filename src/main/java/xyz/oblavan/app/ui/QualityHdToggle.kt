/*
 * Click action for the HD quality pill, flipping a shared quality code.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState

// HD filtresi (2) ile kalite filtresizlik (0) arasında geçiş yapar.
internal class QualityHdToggle(
    private val qualityState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Starting from 4K's 1 this yields 2, so HD and 4K stay mutually exclusive.
        qualityState.intValue = if (qualityState.intValue == 2) 0 else 2
    }
}
