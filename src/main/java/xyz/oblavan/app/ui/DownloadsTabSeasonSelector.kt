/*
 * Returns a download's season as a key for ordering.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.DownloadMeta

internal object DownloadsTabSeasonSelector : Function1<DownloadMeta, Comparable<*>> {
    override fun invoke(meta: DownloadMeta): Comparable<*> = meta.season
}
