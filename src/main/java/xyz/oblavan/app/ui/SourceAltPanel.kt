/*
 * Click callback that also writes "source", so it opens the same panel as SourcePanel.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class SourceAltPanel(
    private val panel: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        panel.value = "source"
    }
}
