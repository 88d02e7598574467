/*
 * Builds download ids, for example "t12" for title 12 and "e12_3" for its episode 3, and picks a
 * source by the saved label, ignoring a blank one.
 *
 * Starts offline downloads for a movie or an episode. It finds a playable source and, for HLS,
 * picks one variant from the master playlist. It then caches the poster on disk, saves the catalog
 * metadata in Svc.store, and only after that sends a DownloadRequest to DfxDownloadService.
 * Removal runs in reverse: the service drops the download, then the store entry goes, and the
 * poster is deleted once no remaining entry shares its title id. enqueue reports failures as
 * user-facing strings, and null means success.
 */
package xyz.oblavan.app.download

import android.content.Context
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.ApiException
import xyz.oblavan.app.data.DownloadMeta
import xyz.oblavan.app.data.Episode
import xyz.oblavan.app.data.OfflineException
import xyz.oblavan.app.data.Source
import xyz.oblavan.app.data.Title

/** Download content ids. */
fun movieContentId(titleId: Int) = "t$titleId"
fun episodeContentId(titleId: Int, episodeId: Int) = "e${titleId}_$episodeId"

/** The explicitly-preferred source, falling back to the first available one. */
fun pickSource(list: List<Source>): Source? {
    val preferred = Svc.prefs.sourceLabel
    return list.firstOrNull { !preferred.isNullOrBlank() && it.label == preferred }
        ?: list.firstOrNull()
}

/** İndirme işlerini Media3 DownloadService'e verir (gerçek indirme arka planda akar). */
object Downloads {

    /**
     * İndirmeyi başlatır. null = tamam (arka planda sürer); aksi halde Türkçe hata nedeni.
     */
    suspend fun enqueue(ctx: Context, title: Title, season: Int, episode: Episode?): String? {
        // The same id is used for the DownloadRequest and the store key, so remove can match both
        // with one string.
        val cid = if (episode == null) movieContentId(title.id) else episodeContentId(title.id, episode.id)
        return try {
            val src: Source = pickSource(Svc.api.sources(title.id, episode?.id))
                ?: return "Bu içerik için kaynak bulunamadı"
            val url = Svc.api.absolute(src.url)
            // The check ignores case, so both http and https URLs pass.
            if (!url.startsWith("http", ignoreCase = true)) return "Bu kaynak indirilemiyor"
            // The query is stripped first, so ".../a.m3u8?t=1" is detected as HLS.
            val isHls = src.kind == "hls" || url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)

            val urlIn = if (isHls) {
                    // pickVariant makes a blocking network call, so it runs on the IO dispatcher.
                    withContext(Dispatchers.IO) { pickVariant(url, Svc.prefs.hlsQuality) }
                } else url

            // Poster'i diske indir: liste/detay ve çevrimdışıyken de görünsün.
            val posterLocal = savePoster(ctx, title)

            // Katalog bilgisini servise göndermeden önce kaydet.
            Svc.store.put(
                DownloadMeta(
                    cid,
                    title.id,
                    episode?.id ?: 0,
                    title.title,
                    title.type,
                    season,
                    episode?.number ?: 0,
                    episode?.title ?: "",
                    posterLocal,
                    System.currentTimeMillis(),
                    episode?.introStart,
                    episode?.introEnd,
                )
            )

            val uri = Dl.uri(urlIn)
            val b = DownloadRequest.Builder(cid, uri)
            // Setting the HLS MIME type makes Media3 download the stream as HLS even when the URL
            // does not end in .m3u8.
            if (isHls) b.setMimeType("application/x-mpegURL")
            DownloadService.sendAddDownload(ctx, DfxDownloadService::class.java, b.build(), true)
            null
        } catch (e: ApiException) {
            // Only the subscription code gets its own message; other API errors show the server
            // message, or a generic one if it is null.
            when (e.code) {
                "subscription_required" -> "İndirmek için aboneliğinin onaylanmış olması gerekir"
                else -> e.message ?: "İndirme başlatılamadı"
            }
        } catch (e: OfflineException) {
            "İnternet bağlantısı yok"
        } catch (e: Exception) {
            e.message ?: "İndirme başlatılamadı"
        }
    }

    fun remove(ctx: Context, contentId: String) {
        DownloadService.sendRemoveDownload(ctx, DfxDownloadService::class.java, contentId, false)
        // The entry is read before it is removed, so its titleId is still available for the poster
        // check.
        val meta = Svc.store.get(contentId)
        Svc.store.remove(contentId)
        // Aynı başlığa ait son iniş de kalktıysa posteri de sil.
        if (meta != null && Svc.store.items.value.none { it.titleId == meta.titleId }) {
            try {
                // Posters are named by title id and shared by every episode of that title, so the
                // file is deleted only after the last of them is gone.
                java.io.File(meta.posterPath).delete()
            } catch (e: Exception) {
            }
        }
    }

    /** Tüm inişleri, posterleri ve meta kaydını kaldır. */
    fun removeAll(ctx: Context) {
        DownloadService.sendRemoveAllDownloads(ctx, DfxDownloadService::class.java, false)
        Svc.store.items.value.forEach {
            try {
                java.io.File(it.posterPath).delete()
            } catch (e: Exception) {
            }
        }
        // The store is cleared after the loop, because the loop reads poster paths from its
        // entries.
        Svc.store.clear()
    }

    /**
     * Poster'i uygulama dizinine indirir; yerel yol döner (çevrimdışı görsel için).
     * Zaten varsa ağa çıkmadan döner. Hata olursa boş döner.
     */
    private suspend fun savePoster(ctx: Context, t: Title): String = withContext(Dispatchers.IO) {
        try {
            val dir = java.io.File(ctx.filesDir, "posters").apply { mkdirs() }
            val f = java.io.File(dir, "${t.id}.img")
            // A zero-length file counts as not cached, so an earlier failed write is fetched
            // again.
            if (f.exists() && f.length() > 0) return@withContext f.absolutePath
            val url = Svc.api.img(t.poster, 480)
            if (url.isBlank()) return@withContext ""
            Svc.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext ""
                // If the body is null, the file is left empty; the length check above then treats
                // it as missing on the next call.
                f.outputStream().use { out -> resp.body?.byteStream()?.copyTo(out) }
                f.absolutePath
            }
        } catch (e: Exception) {
            ""
        }
    }

    /** HLS master playlist'ten seçili kaliteye en yakın varyant playlist'in URI'sini döner. */
    fun pickVariant(masterUrl: String, quality: Int): String {
        data class V(val height: Int, val bandwidth: Long, val uri: String)

        val txt = try {
            /**
             * Any network or HTTP failure falls back to the master URL, so the download still goes
             * ahead with the full playlist.
             */
            Svc.client.newCall(Request.Builder().url(masterUrl).build()).execute()
                .use { r -> if (r.isSuccessful) r.body?.string().orEmpty() else return masterUrl }
        } catch (e: Exception) {
            return masterUrl
        }
        if ("#EXT-X-STREAM-INF" !in txt) return masterUrl // zaten tek varyant
        val lines = txt.lines()
        val variants = ArrayList<V>()
        var i = 0
        while (i < lines.size) {
            val l = lines[i].trim()
            if (l.startsWith("#EXT-X-STREAM-INF")) {
                // A variant without RESOLUTION gets height 0, so it sorts first.
                val h = Regex("RESOLUTION=\\d+x(\\d+)").find(l)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                val bw = Regex("BANDWIDTH=(\\d+)").find(l)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                // Skips blank and tag lines to reach the variant's URI line; the i++ below then
                // moves past that URI.
                do { i++ } while (i < lines.size && (lines[i].isBlank() || lines[i].startsWith("#")))
                if (i < lines.size) variants += V(h, bw, lines[i].trim())
            }
            i++
        }
        if (variants.isEmpty()) return masterUrl
        // Sorts ascending by height, then by bandwidth, so the last match is the best stream at
        // that height.
        val sorted = variants.sortedWith(compareBy({ it.height }, { it.bandwidth }))
        val cap = when (quality) { 0 -> Int.MAX_VALUE; 1 -> 720; else -> 480 }
        // With heights 360, 720 and 1080 and quality 1, the cap is 720, so the 720 variant is
        // chosen. If every variant is above the cap, the lowest one is used.
        val chosen = sorted.lastOrNull { it.height <= cap } ?: sorted.first()
        return try {
            URI(masterUrl).resolve(chosen.uri).toString()
        } catch (e: Exception) {
            masterUrl
        }
    }
}
