/*
 * Toggles the given title's favorite state in Favs by its id, on each call.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Favs
import xyz.oblavan.app.data.Title

internal class ToggleFavoriteAction(private val title: Title) : () -> Unit {
    override fun invoke() {
        Favs.toggle(title.id)
    }
}
