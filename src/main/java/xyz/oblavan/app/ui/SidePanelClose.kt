/*
 * Wraps onClose as a function object that simply forwards the call.
 */
package xyz.oblavan.app.ui

// Yan panelin kapatma eylemi.
internal class SidePanelClose(
    val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onClose()
    }
}
