/*
 * Returns the content type of the list item at a given position.
 */
package xyz.oblavan.app.ui

class DownloadsTabMovieContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>): Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
