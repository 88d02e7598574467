/*
 * Returns a download's episode as a key for ordering.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.DownloadMeta

internal object DownloadsTabEpisodeSelector : Function1<DownloadMeta, Comparable<*>> {
    override fun invoke(meta: DownloadMeta): Comparable<*> = meta.episode
}
