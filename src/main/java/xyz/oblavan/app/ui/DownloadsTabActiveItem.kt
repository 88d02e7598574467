/*
 * Draws one row of the active-download list in a lazy list. It looks up the item by its position,
 * reads that item's live download state and the global pause flag, and passes both to ActiveRow
 * together with a delete handler. The delete handler is remembered per item, so later
 * recompositions reuse it until the item itself changes.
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
 * The states are held by reference, and reading .value inside invoke is what ties this row to
 * their changes.
 */
class DownloadsTabActiveItem(private val items: List<DownloadMeta>, private val states: State<Map<String, DlState>>, private val paused: MutableState<Boolean>, private val pendingDelete: MutableState<List<String>?>, private val deleteLabel: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val m = items[index]
        // This is null when the map has no state for this contentId, and ActiveRow gets that
        // null.
        val dlState = states.value[m.contentId]
        val globalPaused = paused.value
        // remember compares m with the value stored on the last pass, so a different
        // DownloadMeta forces a new delete handler.
        val onDelete = remember(m) { DownloadsTabConfirmDeleteEpisode(m, pendingDelete, deleteLabel) }
        ActiveRow(m, dlState, globalPaused, onDelete)
    }
}
