/*
 * Click handler that starts queued playback of a sorted download list at a fixed position.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.DownloadMeta

internal class DownloadsTabResumeQueue(private val sorted: List<DownloadMeta>, private val resumeIdx: Int, private val openPlayer: () -> Unit): Function0<Unit> {
    /**
     * resumeIdx is passed on unchanged, with no bounds check here.
     */
    override fun invoke() { openPlayer.playQueue(sorted, resumeIdx) }
}
