/*
 * Turns a non-empty group of downloads into a key string: "s" followed by the titleId of the
 * group's first entry.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.DownloadMeta

internal object DownloadsTabSeriesKey : Function1<List<DownloadMeta>, Any> {
    /**
     * first() throws on an empty list, so the group must hold at least one entry; a titleId of 12
     * yields "s12".
     */
    override fun invoke(group: List<DownloadMeta>): Any = "s${group.first().titleId}"
}
