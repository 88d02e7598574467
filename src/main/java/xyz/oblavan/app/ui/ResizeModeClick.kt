/*
 * Click handler that makes mode i current on screen and saves the same index to preferences, so
 * the two always match.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import xyz.oblavan.app.Svc

// Selects resize mode i and stores it in the preferences.
internal class ResizeModeClick(
    private val i: Int,
    private val resize: MutableIntState,
) : () -> Unit {
    override operator fun invoke() {
        resize.intValue = i
        Svc.prefs.resizeMode = i
    }
}
