/*
 * Draws one row of the finished-movie list in a lazy list. It reads the item's download state,
 * builds a play handler that queues the movies list starting at this item, and builds a remembered
 * delete request, then passes all of them to ReadyRow. Only the delete request survives
 * recompositions; the play handler is built again on every pass.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import xyz.oblavan.app.data.DownloadMeta
import xyz.oblavan.app.download.DlState

/**
 * movies is the queue given to the play action, and it is kept apart from items, which is the list
 * being indexed.
 */
class DownloadsTabMovieItem(private val items: List<DownloadMeta>, private val states: State<Map<String, DlState>>, private val movies: List<DownloadMeta>, private val openPlayer: () -> Unit, private val pendingDelete: MutableState<List<String>?>, private val deleteLabel: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // This is null when the state map lacks this contentId.
        val dlState = states.value[m.contentId]
        val titleName = m.titleName
        // This handler is not remembered, so ReadyRow gets a new instance on every
        // recomposition.
        val onPlay: Function0<Unit> = DownloadsTabPlayFromItem(movies, m, openPlayer)
        // Builds the delete request again only when m changed or on the first composition.
        val onDelete = remember(m) { DownloadsTabConfirmDeleteEpisode(m, pendingDelete, deleteLabel) }
        // For every movie row, the fourth argument is null and the seventh is false.
        ReadyRow(m, dlState, titleName, null, onPlay, onDelete, false)
    }
}
