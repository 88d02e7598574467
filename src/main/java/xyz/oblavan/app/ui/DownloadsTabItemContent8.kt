/*
 * Draws one row of the finished-movie list in a lazy list. It reads the item's download state,
 * builds a play handler that queues the movies list starting at this item, and builds a remembered
 * delete request, then passes all of them to ReadyRow. Only the delete request survives
 * recompositions; the play handler is built again on every pass.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import xyz.oblavan.app.data.DownloadMeta
import xyz.oblavan.app.download.DlState

/**
 * movies is the queue given to the play action, and it is kept apart from items, which is the list
 * being indexed.
 */
class DownloadsTabItemContent8(private val items: List<DownloadMeta>, private val states: State<Map<String, DlState>>, private val movies: List<DownloadMeta>, private val openPlayer: () -> Unit, private val pendingDelete: MutableState<List<String>?>, private val deleteLabel: MutableState<String?>): Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, index: Int, p3: Composer, p4: Int) {
        val composer = p3
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Only probe scope/index for changes when the caller has not already reported their state
        var dirty = p4
        // Checks for changes the same way as the active list: 0x4 or 0x2 for the scope and 0x20 or
        // 0x10 for index, but only when the caller left those bits clear.
        if ((p4 and 0xe) == 0) dirty = (if (composer.changed(p1)) 0x4 else 0x2) or p4
        if ((p4 and 0x70) == 0) dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        // Flags that mask to 0x92, together with a skipping composer, skip the row; any other
        // value, such as dirty 0x12, runs it.
        if ((dirty and 0x2db) != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            val m = items[index]
            composer.startReplaceableGroup(-763257360)
            // This is null when the state map lacks this contentId.
            val dlState = states.value[m.contentId]
            val titleName = m.titleName
            // This handler is not remembered, so ReadyRow gets a new instance on every
            // recomposition.
            val onPlay: Function0<Unit> = DownloadsTabPlayAction(movies, m, openPlayer)
            composer.startReplaceableGroup(252479299)
            val metaChanged = composer.changed(m)
            var value = composer.rememberedValue()
            // Builds the delete request again only when m changed or the slot is still empty.
            if (metaChanged || value === Composer.Empty) {
                value = DownloadsTabRowDeleteRequest(m, pendingDelete, deleteLabel)
                composer.updateRememberedValue(value)
            }
            @Suppress("UNCHECKED_CAST")
            val onDelete = value as Function0<Unit>
            composer.endReplaceableGroup()
            // For every movie row, the fourth argument is null and the seventh is false.
            ReadyRow(m, dlState, titleName, null, onPlay, onDelete, false, composer, 3072, 64)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) traceEventEnd()
        }
        else composer.skipToGroupEnd()
    }
}
