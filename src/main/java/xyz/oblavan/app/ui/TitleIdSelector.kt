/*
 * Key selector that maps each title to its id for list keys.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

internal object TitleIdSelector : (Title) -> Any {
    override fun invoke(title: Title): Any = title.id
}
