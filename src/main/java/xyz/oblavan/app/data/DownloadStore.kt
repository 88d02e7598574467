/*
 * Keeps download metadata as an observable list mirrored to a JSON file. The file is read once at
 * construction; every change assigns a new list and then rewrites the whole file.
 */
package xyz.oblavan.app.data

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

// Persisted metadata for downloads, kept as a JSON array in `file`.
class DownloadStore(private val file: File) {
    private val _items = MutableStateFlow<List<DownloadMeta>>(emptyList())
    val items: StateFlow<List<DownloadMeta>> = _items

    /**
     * Loading here makes the first items value reflect the file.
     */
    init { load() }

    private fun load() {
        // A missing or unparsable file leaves the list empty.
        try {
            if (!file.exists()) return
            val arr = JSONArray(file.readText())
            _items.value = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                DownloadMeta(
                    contentId = o.str("contentId"),
                    titleId = o.optInt("titleId"),
                    episodeId = o.optInt("episodeId"),
                    titleName = o.str("titleName"),
                    type = o.str("type"),
                    season = o.optInt("season"),
                    episode = o.optInt("episode"),
                    episodeTitle = o.str("episodeTitle"),
                    posterPath = o.str("posterPath"),
                    addedAt = o.optLong("addedAt"),
                    introStart = o.dbl("introStart"),
                    introEnd = o.dbl("introEnd"),
                )
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Shares the instance lock with put and remove, so file writes never interleave.
     */
    @Synchronized
    private fun save() {
        val arr = JSONArray()
        // Null intro times become JSON null, which keeps the keys present.
        _items.value.forEach { m ->
            arr.put(
                JSONObject()
                    .put("contentId", m.contentId)
                    .put("titleId", m.titleId)
                    .put("episodeId", m.episodeId)
                    .put("titleName", m.titleName)
                    .put("type", m.type)
                    .put("season", m.season)
                    .put("episode", m.episode)
                    .put("episodeTitle", m.episodeTitle)
                    .put("posterPath", m.posterPath)
                    .put("addedAt", m.addedAt)
                    .put("introStart", m.introStart ?: JSONObject.NULL)
                    .put("introEnd", m.introEnd ?: JSONObject.NULL),
            )
        }
        try {
            file.writeText(arr.toString())
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun put(m: DownloadMeta) {
        // Replaces any entry with the same contentId and appends the new one last, so putting A,
        // B, then A gives B, A.
        _items.value = _items.value.filterNot { it.contentId == m.contentId } + m
        save()
    }

    @Synchronized
    fun remove(contentId: String) {
        // An unknown id changes nothing but still rewrites the file.
        _items.value = _items.value.filterNot { it.contentId == contentId }
        save()
    }

    /**
     * Reads the current snapshot without taking the lock.
     */
    fun get(contentId: String): DownloadMeta? = _items.value.firstOrNull { it.contentId == contentId }

    @Synchronized
    fun clear() { _items.value = emptyList(); save() }
}
