/*
 * Returns the panel's full width unchanged, so the side panel slides out to the right edge.
 */
package xyz.oblavan.app.ui

internal object SidePanelExitOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = fullWidth
}
