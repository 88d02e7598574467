/*
 * Click action for a genre pill, holding genre g and the shared tag state.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

// Aç/kapa: zaten seçili etikete basmak onu temizler.
internal class TagToggleClick(
    private val g: String,
    private val tagState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With tag "A", tapping "A" gives "" and tapping "B" gives "B".
        tagState.value = if (tagState.value == g) "" else g
    }
}
