/*
 * Maps an index to the content type of items[index] by calling contentType; an index outside items
 * throws.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Seri

internal class SeriesRailContentTypeAt(
val contentType: (Seri) -> Any?,
val items: List<Seri>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
