/*
 * Dismisses the logout confirmation by clearing its shared flag, without calling any logout.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class ProfileTabDismissLogout(
    private val confirmLogout: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        confirmLogout.value = false
    }
}
