/*
 * Turns a list index into a content type by applying contentType to that element of items.
 */
package xyz.oblavan.app.ui

import kotlin.jvm.functions.Function1

public class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    public override fun invoke(index: Int): Any? = contentType(items[index])
}
