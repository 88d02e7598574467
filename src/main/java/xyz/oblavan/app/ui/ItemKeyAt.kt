/*
 * Turns a per-title key function into an index lookup; an index outside items throws.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

class ItemKeyAt(private val key: (Title) -> Any, private val items: List<Title>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
