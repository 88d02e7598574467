/*
 * Turns a list index into a key by applying key to items[index]; an index outside items throws.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Seri

internal class SeriesRailKeyAt(
val key: (Seri) -> Any,
val items: List<Seri>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
