/*
 * Turns a key function that takes an index and an item into one that takes only an index.
 */
package xyz.oblavan.app.ui

private class IndexedItemKey(private val key: (Int, Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(i, items[i])
    }
}
