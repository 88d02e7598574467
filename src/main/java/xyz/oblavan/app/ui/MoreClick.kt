/*
 * Click callback that selects the panel keyed "more" in the shared panel state.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class MoreClick(
    private val panel: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        panel.value = "more"
    }
}
