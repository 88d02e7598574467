/*
 * Same identity mapping as SidePanelIdentity, in a separate singleton object.
 */
package xyz.oblavan.app.ui

internal object SidePanelIdentity2 : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
