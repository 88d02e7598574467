/*
 * Hides any open panel by setting the panel state to null.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class ClosePanel(private val panel: MutableState<String?>) : () -> Unit {
    override fun invoke() { panel.value = null }
}
