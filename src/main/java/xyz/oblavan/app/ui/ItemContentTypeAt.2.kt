/*
 * Looks up items[index] and returns the content type computed for that element.
 */
package xyz.oblavan.app.ui

/** Maps a lazy list item index to its content type. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
