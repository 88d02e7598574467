/*
 * Click callback that opens the "episodes" panel by writing its key to the shared panel state.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class EpisodesPanel(
    private val panel: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        panel.value = "episodes"
    }
}
