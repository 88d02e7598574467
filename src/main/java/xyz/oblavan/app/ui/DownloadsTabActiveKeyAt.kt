/*
 * Turns a per-item key function into one that takes a position in a fixed list.
 */
package xyz.oblavan.app.ui

class DownloadsTabActiveKeyAt<T>(private val key: (T) -> Any, private val items: List<T>): Function1<Int, Any> {
    /**
     * items[index] throws for an index outside 0 until items.size; the list is held by reference,
     * so later changes to it show through.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
