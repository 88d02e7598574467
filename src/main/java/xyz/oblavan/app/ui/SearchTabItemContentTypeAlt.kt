/*
 * Turns an index into a content type by reading items[index] and passing that item to contentType.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

internal class ItemContentTypeAlt(
    val contentType: Function1<Title?, Any?>,
    val items: List<Title?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
