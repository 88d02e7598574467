/*
 * Stands in for Media3's HLS module (media3-exoplayer-hls), which can't be had here: only the
 * members that Media3 calls, written from Media3's public API. DefaultDownloaderFactory loads
 * HlsDownloader by reflection for HLS download requests. It writes the playlists and every segment
 * into the cache, where HlsMediaSource.Factory over a cache data source plays them offline.
 */
package androidx.media3.exoplayer.hls.offline

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.exoplayer.hls.readSegments
import androidx.media3.exoplayer.offline.Downloader
import java.io.IOException
import java.util.concurrent.Executor

/** Writes the segments one after another on the download thread, so [executor] is not used. */
class HlsDownloader(
    private val mediaItem: MediaItem,
    private val cacheDataSourceFactory: CacheDataSource.Factory,
    @Suppress("UNUSED_PARAMETER") executor: Executor,
) : Downloader {
    @Volatile private var writer: CacheWriter? = null
    @Volatile private var cancelled = false

    private val uri: Uri get() = mediaItem.localConfiguration!!.uri

    override fun download(progressListener: Downloader.ProgressListener?) {
        val ds = cacheDataSourceFactory.createDataSourceForDownloading()
        // Read through the downloading cache data source, the playlists are written as they are read.
        val segments = readSegments({ ds }, uri)
        var bytes = 0L
        fun report(done: Int) = progressListener?.onProgress(C.LENGTH_UNSET.toLong(), bytes, 100f * done / maxOf(segments.size, 1))
        segments.forEachIndexed { i, s ->
            if (cancelled) throw InterruptedException()
            report(i)
            writer = CacheWriter(ds, DataSpec(s), null) { _, _, new -> bytes += new; report(i) }
            writer!!.cache()
        }
        report(segments.size)
    }

    override fun cancel() {
        cancelled = true
        writer?.cancel()
    }

    /** Removes the playlists and the segments that the cached playlists name. */
    override fun remove() {
        val cache = cacheDataSourceFactory.cache ?: return
        val playlists = ArrayList<Uri>()
        val segments = try {
            readSegments(cacheDataSourceFactory::createDataSourceForRemovingDownload, uri, playlists)
        } catch (e: IOException) { emptyList() }
        (playlists + segments).forEach { cache.removeResource(cacheDataSourceFactory.cacheKeyFactory.buildCacheKey(DataSpec(it))) }
    }
}
