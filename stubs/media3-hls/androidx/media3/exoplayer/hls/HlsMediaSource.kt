/*
 * Stands in for Media3's HLS module (media3-exoplayer-hls), which can't be had here: only the
 * members that Media3 calls, written from Media3's public API. DefaultMediaSourceFactory loads
 * HlsMediaSource.Factory by reflection for HLS items. It reads the playlist (a master playlist
 * leads on to its first variant) and plays the media playlist's MPEG-TS segments one after another
 * as one stream, through Media3's ProgressiveMediaSource and TsExtractor.
 */
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.ts.TsExtractor
import java.io.EOFException
import java.io.IOException

class HlsMediaSource private constructor() {

    /** Builds sources over [dataSourceFactory]; the playlists are read when the source's data is opened. */
    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private var drm: DrmSessionManagerProvider? = null
        private var errors: LoadErrorHandlingPolicy? = null

        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider) =
            apply { drm = drmSessionManagerProvider }

        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy) =
            apply { errors = loadErrorHandlingPolicy }

        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource {
            val ts = TsExtractor.newFactory(DefaultSubtitleParserFactory())
            return ProgressiveMediaSource.Factory({ SegmentsDataSource(dataSourceFactory) }, ts)
                .also { f -> drm?.let { f.setDrmSessionManagerProvider(it) }; errors?.let { f.setLoadErrorHandlingPolicy(it) } }
                .createMediaSource(mediaItem)
        }
    }
}

/**
 * Reads the playlist at [uri], each read through a data source from [open]; a master playlist leads
 * on to its first variant. Adds each playlist it reads to [playlists] and returns the media
 * playlist's segment URIs.
 */
internal fun readSegments(open: () -> DataSource, uri: Uri, playlists: MutableList<Uri> = ArrayList()): List<Uri> {
    var at = uri
    for (level in 0..1) {
        playlists += at
        val ds = open()
        val text = try { ds.open(DataSpec(at)); String(DataSourceUtil.readToEnd(ds)) } finally { ds.close() }
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.firstOrNull() != "#EXTM3U") throw ParserException.createForMalformedManifest("Not an HLS playlist: $at", null)
        val uris = lines.filter { !it.startsWith("#") }.map { UriUtil.resolveToUri(at.toString(), it) }
        if (lines.none { it.startsWith("#EXT-X-STREAM-INF") }) return uris
        at = uris.firstOrNull() ?: break
    }
    throw ParserException.createForMalformedManifest("No media playlist: $uri", null)
}

/**
 * Serves the segments of the HLS playlist at the opened URI one after another, as one stream as long
 * as all of them, so that TsExtractor times and seeks it as one file. On the first open (on the
 * loading thread) it reads the playlists and opens each segment once for its length.
 */
internal class SegmentsDataSource(private val upstream: DataSource.Factory) : DataSource {
    private var uri: Uri? = null
    private var segments = emptyList<Uri>()
    /** starts[i] is segment i's first byte in the stream; the last entry is the stream's length. */
    private var starts = LongArray(1)
    private var index = 0
    private var source: DataSource? = null
    private var left = 0L

    override fun addTransferListener(transferListener: TransferListener) {}

    override fun getUri(): Uri? = uri

    override fun open(dataSpec: DataSpec): Long {
        if (dataSpec.uri != uri) {
            segments = readSegments(upstream::createDataSource, dataSpec.uri)
            starts = LongArray(segments.size + 1)
            segments.forEachIndexed { i, s -> starts[i + 1] = starts[i] + lengthOf(s) }
            uri = dataSpec.uri
        }
        val p = dataSpec.position
        val rest = starts.last() - p
        if (rest < 0) throw EOFException("Position $p is past the stream's end")
        left = if (dataSpec.length == C.LENGTH_UNSET.toLong()) rest else minOf(dataSpec.length, rest)
        index = segments.indices.lastOrNull { starts[it] <= p } ?: 0
        if (left > 0) openSegment(p - starts[index])
        return left
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        while (left > 0) {
            val n = source!!.read(buffer, offset, minOf(length.toLong(), left).toInt())
            if (n != C.RESULT_END_OF_INPUT) { left -= n; return n }
            source!!.close()
            if (++index == segments.size) throw EOFException("Segments end before their length")
            openSegment(0)
        }
        return C.RESULT_END_OF_INPUT
    }

    override fun close() {
        try { source?.close() } finally { source = null }
    }

    private fun openSegment(offset: Long) {
        // Held before it opens, so close() closes it when the open fails.
        val ds = upstream.createDataSource().also { source = it }
        ds.open(DataSpec(segments[index], offset, C.LENGTH_UNSET.toLong()))
    }

    private fun lengthOf(segment: Uri): Long {
        val ds = upstream.createDataSource()
        try {
            return ds.open(DataSpec(segment)).takeIf { it >= 0 } ?: throw IOException("HLS segment of unknown length: $segment")
        } finally { ds.close() }
    }
}
