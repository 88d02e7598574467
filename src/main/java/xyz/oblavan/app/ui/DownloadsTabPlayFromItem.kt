/*
 * Click handler that starts queued playback of a sorted list at the tapped item.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.DownloadMeta

internal class DownloadsTabPlayFromItem(private val sorted: List<DownloadMeta>, private val meta: DownloadMeta, private val openPlayer: () -> Unit): Function0<Unit> {
    /**
     * indexOf matches by equals and returns the first match, or -1 when meta is not in sorted;
     * that value is passed on as is.
     */
    override fun invoke() { openPlayer.playQueue(sorted, sorted.indexOf(meta)) }
}
