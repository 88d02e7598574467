/*
 * Resolves an index to a content type by calling contentType on items[index].
 */
package xyz.oblavan.app.ui

/** Maps a lazy list item index to its content type. */
class RowContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
