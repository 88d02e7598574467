/*
 * Reading items[i] throws for an out-of-range index even though the result is null.
 */
package xyz.oblavan.app.ui

internal class IndexedItemContentType(private val items: List<*>) : (Int) -> Any? {
    // The item is read but no content type is given.
    override fun invoke(i: Int): Any? { items[i]; return null }
}
