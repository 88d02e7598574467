/*
 * Function object that removes every download, then clears the shared remove-all confirmation
 * flag.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import xyz.oblavan.app.download.Downloads

internal class ProfileTabRemoveAll(
    private val ctx: Context,
    private val confirmAll: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Removal comes first, so if removeAll throws, the flag stays true.
        Downloads.removeAll(ctx)
        confirmAll.value = false
    }
}
