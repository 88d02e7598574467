/*
 * Draws one row of the active-download list in a lazy list. It looks up the item by its position,
 * reads that item's live download state and the global pause flag, and passes both to ActiveRow
 * together with a delete handler. The delete handler is remembered per item, so later
 * recompositions reuse it until the item itself changes.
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
 * The states are held by reference, and reading .value inside invoke is what ties this row to
 * their changes.
 */
class DownloadsTabItemContent4(private val items: List<DownloadMeta>, private val states: State<Map<String, DlState>>, private val paused: MutableState<Boolean>, private val pendingDelete: MutableState<List<String>?>, private val deleteLabel: MutableState<String?>): Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, index: Int, p3: Composer, p4: Int) {
        val composer = p3
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Only probe scope/index for changes when the caller has not already reported their state
        var dirty = p4
        // When the bits in mask 0xe are clear, the scope is checked here: 0x4 means changed and
        // 0x2 means unchanged. Mask 0x70 with 0x20 and 0x10 does the same for index.
        if ((p4 and 0xe) == 0) dirty = (if (composer.changed(p1)) 0x4 else 0x2) or p4
        if ((p4 and 0x70) == 0) dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        // The row is skipped only when the masked flags equal 0x92 and the composer is skipping.
        // With p4 = 0x80 and neither value changed, dirty is 0x92, so the row is skipped; with p4
        // = 0, dirty is 0x12, so it always runs.
        if ((dirty and 0x2db) != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            // Throws if index is outside items.
            val m = items[index]
            composer.startReplaceableGroup(-763668296)
            // This is null when the map has no state for this contentId, and ActiveRow gets that
            // null.
            val dlState = states.value[m.contentId]
            val globalPaused = paused.value
            composer.startReplaceableGroup(252461505)
            // changed compares m with the value stored on the last pass, so a different
            // DownloadMeta forces a new delete handler.
            val metaChanged = composer.changed(m)
            var value = composer.rememberedValue()
            // Composer.Empty means this slot has never been filled, which happens on the first
            // composition.
            if (metaChanged || value === Composer.Empty) {
                value = DownloadsTabRowDeleteAction(m, pendingDelete, deleteLabel)
                composer.updateRememberedValue(value)
            }
            @Suppress("UNCHECKED_CAST")
            val onDelete = value as Function0<Unit>
            composer.endReplaceableGroup()
            ActiveRow(m, dlState, globalPaused, onDelete, composer, 0)
            // Closes the outer group; each start call must be matched, in reverse order, before
            // the trace ends.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) traceEventEnd()
        }
        else composer.skipToGroupEnd()
    }
}
