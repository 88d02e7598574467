/*
 * Click handler that sets up a delete confirmation for one episode by writing two shared states
 * that are read elsewhere.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import xyz.oblavan.app.data.DownloadMeta

internal class DownloadsTabConfirmDeleteEpisode(private val meta: DownloadMeta, private val pendingDelete: MutableState<List<String>?>, private val deleteLabel: MutableState<String?>): Function0<Unit> {
    /**
     * Sets the pending ids to a one-item list holding this episode's contentId, then sets the
     * Turkish prompt asking whether to delete the episode; both are observable writes, so their
     * readers recompose.
     */
    override fun invoke() { pendingDelete.value = listOf(meta.contentId); deleteLabel.value = "Bölüm silinsin mi?" }
}
