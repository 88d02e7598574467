/*
 * Returns each index unchanged, as a reusable (Int) -> Int singleton.
 */
package xyz.oblavan.app.ui

/** Dizini olduğu gibi döndürür. */
internal object SidePanelIdentity : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
