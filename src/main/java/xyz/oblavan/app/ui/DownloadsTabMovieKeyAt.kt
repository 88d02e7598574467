/*
 * Returns the key of the list item at a given position.
 */
package xyz.oblavan.app.ui

class DownloadsTabMovieKeyAt<T>(private val key: (T) -> Any, private val items: List<T>): Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
