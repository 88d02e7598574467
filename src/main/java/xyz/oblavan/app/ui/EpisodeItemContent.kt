/*
 * Renders the episode at a given index as an EpisodeCard, building its open-player and
 * download callbacks from the title, season and shared state captured at construction.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import xyz.oblavan.app.data.Episode
import xyz.oblavan.app.data.Season
import xyz.oblavan.app.data.Title

/** Composes a single episode list item. */
class EpisodeItemContent(
    private val items: List<Episode>,
    private val title: Title,
    private val season: Season,
    private val openPlayer: () -> Unit,
    private val seasons: List<Season>,
    private val askNotif: () -> Unit,
    private val scope: CoroutineScope,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be below items.size, or this lookup throws.
        val episode = items[index]
        // Both callbacks are rebuilt for this episode on every composition.
        EpisodeCard(
            title, season.number, episode,
            playEpisodeAction(title, episode, openPlayer, seasons),
            downloadEpisodeAction(title, season, episode, askNotif, scope, ctx),
        )
    }
}
