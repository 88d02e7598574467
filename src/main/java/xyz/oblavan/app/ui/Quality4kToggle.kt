/*
 * Click action for the 4K quality pill, flipping a shared quality code.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState

// 4K filtresi (1) ile kalite filtresizlik (0) arasında geçiş yapar.
internal class Quality4kToggle(
    private val qualityState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Any other value, such as HD's 2, becomes 1, so picking 4K replaces HD.
        qualityState.intValue = if (qualityState.intValue == 1) 0 else 1
    }
}
