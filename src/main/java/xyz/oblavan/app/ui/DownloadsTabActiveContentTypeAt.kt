/*
 * Turns a per-item content-type function into one that takes a position in a fixed list.
 */
package xyz.oblavan.app.ui

class DownloadsTabActiveContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>): Function1<Int, Any?> {
    /**
     * A null result from contentType is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
