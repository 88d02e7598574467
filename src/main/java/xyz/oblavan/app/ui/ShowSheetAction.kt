/*
 * A callable that only sets the shared showSheet state to true.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

private class ShowSheetAction(private val showSheet: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        showSheet.value = true
    }
}
