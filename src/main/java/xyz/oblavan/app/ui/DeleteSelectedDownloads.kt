/*
 * Removes each queued download through Downloads, then resets the shared pending-delete state to
 * null.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import xyz.oblavan.app.download.Downloads

internal class DeleteSelectedDownloads(private val pd: List<String>, private val ctx: Context, private val pendingDeleteState: MutableState<List<String>?>) : () -> Unit {
  override fun invoke() {
    pd.forEach {
      Downloads.remove(ctx, it)
    }
    // The reset runs after every removal, and it still runs when the list is empty.
    pendingDeleteState.value = null
  }
}
