/*
 * Turns a list index into a key by applying key to that element of items.
 */
package xyz.oblavan.app.ui

import kotlin.jvm.functions.Function1

public class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    public override fun invoke(index: Int): Any? = key(items[index])
}
