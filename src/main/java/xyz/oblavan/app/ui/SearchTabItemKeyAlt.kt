package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

/**
 * Turns an index into a key by reading items[index] and passing that item to key.
 */
internal class ItemKeyAlt(
    val key: Function1<Title?, Any?>,
    val items: List<Title?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
