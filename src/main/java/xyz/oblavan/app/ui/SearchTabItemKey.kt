/*
 * Adapts a per-item key function to index-based lookup by passing items[index] to key.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

internal class ItemKey(
    val key: Function1<Title?, Any?>,
    val items: List<Title?>,
) : Function1<Int, Any?> {
    /**
     * The key function receives the list element itself, which may be null.
     */
    override operator fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
