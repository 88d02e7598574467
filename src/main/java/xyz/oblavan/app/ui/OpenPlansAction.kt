/*
 * Opens the /planlar path through openInBrowser, using the held context.
 */
package xyz.oblavan.app.ui

internal class OpenPlansAction(
    private val ctx: android.content.Context
) : () -> Unit {
    override fun invoke() {
        openInBrowser(ctx, "/planlar")
    }
}
