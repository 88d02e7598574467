/*
 * Resolves items[i] and passes it to the contentType function.
 */
package xyz.oblavan.app.ui

internal class SearchTagContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
