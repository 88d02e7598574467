/*
 * Resolves a row index to its key by passing items[index] to key.
 */
package xyz.oblavan.app.ui

/** Maps a lazy list item index to its key object. */
class RowKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
