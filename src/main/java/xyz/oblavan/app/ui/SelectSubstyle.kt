/*
 * Switches the shared panel state to the one keyed "substyle".
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class SelectSubstyle(
    private val panel: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        panel.value = "substyle"
    }
}
