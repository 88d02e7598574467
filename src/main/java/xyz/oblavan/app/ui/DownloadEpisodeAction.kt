/*
 * Builds a no-argument callback that calls download on every run with the season's number and this
 * episode.
 */
package xyz.oblavan.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import xyz.oblavan.app.data.Episode
import xyz.oblavan.app.data.Season
import xyz.oblavan.app.data.Title

/**
 * Bir bölümü indiren callback üretir.
 */
fun downloadEpisodeAction(
    title: Title,
    season: Season,
    ep: Episode,
    askNotif: () -> Unit,
    scope: CoroutineScope,
    ctx: Context,
): () -> Unit = object : () -> Unit {
    override fun invoke() {
        download(askNotif, scope, ctx, title, season.number, ep)
    }
}
