/*
 * Looks up items[index] and passes that element to the key function.
 */
package xyz.oblavan.app.ui

/** Maps a lazy list item index to its key object. */
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
