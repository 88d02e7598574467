/*
 * A callable that starts playback: movies go to playMovie, and anything else goes to playSeries
 * along with the seasons and context.
 */
package xyz.oblavan.app.ui

import android.content.Context
import xyz.oblavan.app.data.Season
import xyz.oblavan.app.data.Title

internal class PlayTitleAction(private val title: Title, private val openPlayer: () -> Unit, private val seasons: List<Season>, private val ctx: Context) : () -> Unit {

    override fun invoke() {
        if (title.isMovie) playMovie(openPlayer, title) else playSeries(openPlayer, seasons, ctx, title)
    }
}
