/*
 * Returns the panel's full width unchanged, so the side panel slides in from the right edge.
 */
package xyz.oblavan.app.ui

/** Genişliği olduğu gibi döndürür. */
internal object SidePanelIdentity : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = fullWidth
}
