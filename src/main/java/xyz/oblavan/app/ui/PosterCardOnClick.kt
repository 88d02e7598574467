/*
 * Click handler for a poster card that passes the title's id to openTitle.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

internal class PosterCardOnClick(private val openTitle: (Int) -> Unit, private val t: Title) : () -> Unit {
    override fun invoke() { openTitle(t.id) }
}
