/*
 * Builds the leave dialog's confirm action, which first hides the dialog by clearing confirmLeave
 * and then calls onExit.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

private class LeaveDialogConfirm(val confirmLeave: MutableState<Boolean>, val onExit: () -> Unit) : () ->
Unit {
    override fun invoke() {
        confirmLeave.value = false
        onExit()
    }
}

@androidx.compose.runtime.Composable
internal fun ConfirmLeaveExit(confirmLeave: MutableState<Boolean>, onExit: () -> Unit):
        () -> Unit = LeaveDialogConfirm(
    confirmLeave = confirmLeave,
    onExit = onExit
)
