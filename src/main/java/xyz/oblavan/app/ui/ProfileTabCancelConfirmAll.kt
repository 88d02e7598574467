/*
 * Cancels the remove-all confirmation by clearing its shared flag; no downloads are removed.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class ProfileTabCancelConfirmAll(
    private val confirmAll: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        confirmAll.value = false
    }
}
