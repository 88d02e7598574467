/*
 * Builds the leave dialog's dismiss action, which only clears confirmLeave, closing the dialog
 * without leaving.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

private class LeaveDialogDismiss(val confirmLeave: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = false
    }
}

@androidx.compose.runtime.Composable
internal fun ConfirmLeaveDismiss(confirmLeave: MutableState<Boolean>): () ->
Unit = LeaveDialogDismiss(
    confirmLeave = confirmLeave
)
