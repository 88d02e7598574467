/*
 * Click callback that selects the panel keyed "tracks" in the shared panel state.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class TracksPanel(
    private val panel: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        panel.value = "tracks"
    }
}
