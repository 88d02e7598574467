/*
 * Cancels a pending deletion by resetting the shared state to null, removing nothing.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class ClearPendingDelete(private val pendingDeleteState: MutableState<List<String>?>) : () -> Unit {
  override fun invoke() {
    pendingDeleteState.value = null
  }
}
