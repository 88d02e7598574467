/*
 * Compose lazy keys must be unique, so duplicate Title ids would make the grid throw.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

// Izgaradaki her yapımın anahtarı: id'si.
internal object TitleIdKey : (Title) -> Any? {
    override fun invoke(title: Title): Any? = title.id
}
