/*
 * Shows the tracks panel by setting the shared panel state to "tracks".
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

private class OpenTracksPanel(private val panel: MutableState<String?>) : () -> Unit {
    override fun invoke() { panel.value = "tracks" }
}
