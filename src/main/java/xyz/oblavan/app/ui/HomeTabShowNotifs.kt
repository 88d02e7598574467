/*
 * A no-argument callback that sets the shared showNotifs state to true; repeated calls change
 * nothing.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

/** HomeTab: shows the notifications panel. */
internal class HomeTabShowNotifs(val showNotifs: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showNotifs.value = true
    }
}
