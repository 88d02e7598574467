/*
 * Turns a per-item key function into one that takes a position in a fixed list.
 */
package xyz.oblavan.app.ui

class DownloadsTabSeriesKeyAt<T>(private val key: (T) -> Any, private val items: List<T>): Function1<Int, Any> {
    /**
     * An index outside the list throws, just as items[index] does.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
