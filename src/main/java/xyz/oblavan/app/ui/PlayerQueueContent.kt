/*
 * Renders the playback queue into a lazy list, one EpisodeRow per item, marking the row whose
 * position equals the shared index as current and giving each row a SelectIndex that shares the
 * index, panel and player.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import xyz.oblavan.app.Svc

internal class PlayerQueueContent(
    private val index: MutableIntState,
    private val panel: MutableState<String?>,
    private val player: ExoPlayer,
    private val indexState: State<Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val queue = Playback.queue
        lazyColumn.items(queue.size, contentType = IndexedItemContentType(queue)) { i ->
            val item = queue[i]
            // Progress can be absent for an item, in which case the row gets a null completed
            // fraction.
            val progress = Svc.prefs.getProgress(item.key)
            EpisodeRow(
                ep = item,
                current = i == index.intValue,
                completedFraction = progress?.fraction,
                onClick = SelectIndex(i, panel, index, player, indexState),
            )
        }
    }
}
