/*
 * Starts a download of one title when invoked, forwarding the stored callback, coroutine scope and
 * context to download with the fixed arguments 0 and null.
 */
package xyz.oblavan.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import xyz.oblavan.app.data.Title

internal class StartDownloadAction(
    private val title: Title,
    private val askNotif: () -> Unit,
    private val scope: CoroutineScope,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        download(askNotif, scope, ctx, title, 0, null)
    }
}
