/*
 * Builds a no-argument callback that calls playEpisode on every run, passing the player opener,
 * all seasons, the title and only the episode's id.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Episode
import xyz.oblavan.app.data.Season
import xyz.oblavan.app.data.Title

/**
 * Bölüme tıklayınca bölümü oynatan callback'i üretir.
 */
fun playEpisodeAction(
    title: Title,
    ep: Episode,
    openPlayer: () -> Unit,
    seasons: List<Season>,
): () -> Unit = object : () -> Unit {
    override fun invoke() {
        playEpisode(openPlayer, seasons, title, ep.id)
    }
}
