/*
 * Builds one on-disk cache and a Media3 DownloadManager, then exposes a network factory for
 * streaming, a cache-reading factory for finished downloads, and a polled map of download states.
 * init must run once before any other member is used, because the lateinit properties are only
 * assigned there. After init, a background loop reads the download index and publishes a map keyed
 * by request id to states. Index and cache reads swallow exceptions and yield null, 0 or the
 * previous snapshot.
 */
package xyz.oblavan.app.download

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import java.io.File
import java.util.HashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import xyz.oblavan.app.Svc

@OptIn(UnstableApi::class)
object Dl {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * refresh assigns a new map only when its contents differ, so collectors see changes rather
     * than every poll.
     */
    private val _states = MutableStateFlow<Map<String, DlState>>(emptyMap())
    val states: StateFlow<Map<String, DlState>> = _states

    lateinit var cache: SimpleCache
        private set
    lateinit var manager: DownloadManager
        private set
    lateinit var upstream: DataSource.Factory
        private set

    /** Source factory that streams directly from the network, bypassing the cache. */
    lateinit var streamFactory: DefaultMediaSourceFactory
        private set

    /** Read-only source factory over the download cache — plays completed downloads. */
    lateinit var offlineFactory: DefaultMediaSourceFactory
        private set

    /**
     * The order matters: the cache and upstream must exist before the manager, and the manager
     * before applyRequirements and resumeDownloads.
     */
    fun init(ctx: Context) {
        val cacheDir = File(ctx.filesDir, "dl_cache").apply { mkdirs() }
        val db = StandaloneDatabaseProvider(ctx)
        // NoOp evictor: cached (downloaded) bytes are never touched by cache eviction.
        cache = SimpleCache(cacheDir, NoOpCacheEvictor(), db)
        // Downloads and streaming share this factory, so both send the same client and user agent.
        upstream = OkHttpDataSource.Factory(Svc.client).setUserAgent("OblavanApp/1.0")

        manager = DownloadManager(
            ctx,
            db,
            cache,
            upstream,
            Executors.newFixedThreadPool(3)
        ).apply {
            // The pool has three threads, but at most two downloads transfer at once; the rest
            // wait as queued.
            maxParallelDownloads = 2
        }
        applyRequirements()
        // Clears any manager-wide pause so stored downloads continue once the network requirement
        // is met.
        manager.resumeDownloads()

        streamFactory = DefaultMediaSourceFactory(upstream)
        // Bytes are read from the cache; with no write sink, any range fetched from upstream is
        // never stored.
        val cachedFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setCacheWriteDataSinkFactory(null) // offline sources never write to the cache
        offlineFactory = DefaultMediaSourceFactory(cachedFactory)

        // progress snapshot loop
        scope.launch {
            // The loop has no exit and polls for as long as the process lives.
            while (true) {
                refresh()
                // fast while downloading, relaxed when idle
                val active = _states.value.values.any { it.active }
                // For example, one queued download counts as active, so polling stays at 700 ms
                // until every entry is completed, failed or otherwise inactive.
                delay(if (active) 700L else 2000L)
            }
        }
    }

    /**
     * Call again after the wifi-only preference changes; with wifiOnly set, downloads wait for an
     * unmetered network.
     */
    fun applyRequirements() {
        val net = if (Svc.prefs.wifiOnly) Requirements.NETWORK_UNMETERED else Requirements.NETWORK
        manager.requirements = Requirements(net)
    }

    /**
     * Rebuilds the whole map each time, so removed downloads drop out; on an index error it
     * returns early and keeps the previous snapshot.
     */
    private fun refresh() {
        val map = HashMap<String, DlState>()
        try {
            manager.downloadIndex.getDownloads().use { cursor ->
                while (cursor.moveToNext()) {
                    val d = cursor.download
                    map[d.request.id] = DlState(d.state, d.percentDownloaded, d.bytesDownloaded)
                }
            }
        } catch (_: Exception) {
            return
        }
        if (map != _states.value) _states.value = map
    }

    /**
     * Null both when the id is not in the index and when reading the index fails.
     */
    fun getDownload(contentId: String): Download? = try {
        manager.downloadIndex.getDownload(contentId)
    } catch (_: Exception) {
        null
    }

    /** Source for a completed offline download, or null. */
    fun offlineSource(contentId: String): MediaSource? {
        val d = getDownload(contentId) ?: return null
        // Partial, queued or failed downloads give null, so callers fall back to streaming.
        if (d.state != Download.STATE_COMPLETED) return null
        return offlineFactory.createMediaSource(d.request.toMediaItem())
    }

    /**
     * Counts every byte held in the download cache, or 0 if the cache cannot be read.
     */
    fun usedBytes(): Long = try {
        cache.cacheSpace
    } catch (_: Exception) {
        0L
    }

    fun uri(s: String): Uri = Uri.parse(s)
}
