/*
 * Click handler that sets up a delete confirmation for every download of one series, using the
 * same two shared states as the single-episode handler.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import xyz.oblavan.app.data.DownloadMeta

internal class DownloadsTabConfirmDeleteFolder(private val episodes: List<DownloadMeta>, private val pendingDelete: MutableState<List<String>?>, private val deleteLabel: MutableState<String?>): Function0<Unit> {
    /**
     * Collects each episode's contentId in list order, so an empty episodes list gives an empty
     * but non-null pending list; the prompt asks whether to delete all of the series' downloads.
     */
    override fun invoke() { pendingDelete.value = episodes.map { it.contentId }; deleteLabel.value = "Dizinin tüm indirilenleri silinsin mi?" }
}
