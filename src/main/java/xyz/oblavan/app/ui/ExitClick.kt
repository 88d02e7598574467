/*
 * Click callback that simply forwards to the onExit function it holds.
 */
package xyz.oblavan.app.ui

internal class ExitClick(
    private val onExit: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onExit()
    }
}
