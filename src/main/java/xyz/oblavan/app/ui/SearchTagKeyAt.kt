/*
 * Adapts an item-based key function to list indices through items[i].
 */
package xyz.oblavan.app.ui

internal class SearchTagKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
