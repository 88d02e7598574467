/*
 * Click handler that writes an empty string to the stored source label first, then to the
 * on-screen state.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import xyz.oblavan.app.Svc

// Clears the stored source label and the one shown on screen.
internal class ClearSourceLabelClick(
    private val srcLabel: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        Svc.prefs.sourceLabel = ""
        srcLabel.value = ""
    }
}
