/*
 * Compose lazy keys must be unique, so duplicate Title ids would make the grid throw.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

// Clave de cada título en el grid: su id.
internal object TitleIdKey : (Title) -> Any? {
    override fun invoke(title: Title): Any? = title.id
}
