/*
 * Turns a per-item content-type function into one that takes a position in a fixed list.
 */
package xyz.oblavan.app.ui

class DownloadsTabSeriesContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>): Function1<Int, Any?> {
    /**
     * Returns whatever contentType gives for the item at this position, including null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
