/*
 * Turns a per-title content-type function into an index lookup on the captured items.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

class ItemContentTypeAt(private val contentType: (Title) -> Any?, private val items: List<Title>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
