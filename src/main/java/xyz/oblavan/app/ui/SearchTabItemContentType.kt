/*
 * Adapts a per-item content-type function to index-based lookup by passing items[index] to
 * contentType.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

internal class ItemContentType(
    val contentType: Function1<Title?, Any?>,
    val items: List<Title?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
