/*
 * Function object that closes the logout confirmation and then runs the supplied logout callback.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class ProfileTabConfirmLogout(
    private val logout: () -> Unit,
    private val confirmLogout: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // The flag is cleared before logout runs, so it is already false if logout throws.
        confirmLogout.value = false
        logout()
    }
}
