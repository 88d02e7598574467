/*
 * Click handler that passes the captured title's id to openTitle.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

internal class OpenTitleOnClick(private val openTitle: (Int) -> Unit, private val t: Title) : () -> Unit {
    override fun invoke() { openTitle(t.id) }
}
