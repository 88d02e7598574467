/*
 * When invoked, passes the held Context and the "/planlar" path to openInBrowser.
 */
package xyz.oblavan.app.ui

import android.content.Context

internal class OpenPlansAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        openInBrowser(ctx, "/planlar")
    }
}
