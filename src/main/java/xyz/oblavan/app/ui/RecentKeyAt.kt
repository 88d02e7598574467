/*
 * Turns an item key function into an index-based one through items[i].
 */
package xyz.oblavan.app.ui

internal class RecentKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
