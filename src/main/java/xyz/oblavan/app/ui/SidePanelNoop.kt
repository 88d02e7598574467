/*
 * Singleton no-argument action that does nothing when invoked.
 */
package xyz.oblavan.app.ui

internal object SidePanelNoop : () -> Unit {
    override fun invoke() {
    }
}
