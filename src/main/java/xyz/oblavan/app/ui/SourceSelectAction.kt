/*
 * Click handler that stores the chosen source's label in prefs and in screen state, then hides the
 * sheet.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Source

/** Applies the selected source: saves label, updates state, closes sheet. */
class SourceSelectAction(
    private val source: Source,
    private val srcLabel: MutableState<String>,
    private val showSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        Svc.prefs.sourceLabel = source.label
        // Writing the MutableState lets composables that read srcLabel recompose with the new
        // label.
        srcLabel.value = source.label
        showSheet.value = false
    }
}
