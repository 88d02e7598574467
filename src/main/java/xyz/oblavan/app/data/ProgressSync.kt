/*
 * Keeps watch progress in step between the local prefs store and one remote state entry. touch
 * marks content ids as dirty and schedules an 8-second debounced flush, while flushAsync flushes
 * at once; a failed push puts the keys back in the queue. sync pulls the remote map, keeps
 * whichever side has the newer timestamp and pushes back entries where the local side is newer or
 * the only one. After a successful push, titles not yet seen in this process are added to a shared
 * continue-watching list. All work runs on an IO scope whose SupervisorJob keeps one failed launch
 * from cancelling the others.
 */
package xyz.oblavan.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import xyz.oblavan.app.Svc

/**
 * Watch-progress sync. Remote progress is one JSON object stored under
 * `aniwatch_time_tracker`: {contentId: {c: seconds, d: seconds, t: timestamp}}.
 * Keys start with the title id (episode keys end in "_S<n>_E<n>") and are the
 * local store's content IDs, so no conversion is needed.
 */
object ProgressSync {
    private const val KEY = "aniwatch_time_tracker"
    private const val HISTORY_KEY = "aniwatch_continue_watching"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guarded by synchronizing on the set itself, because touch and flush run on different
     * threads.
     */
    private val dirty = mutableSetOf<String>()
    /**
     * Keys already sent to the continue-watching list in this process; a key stays here even if
     * that write later fails. Concurrent, because two flushes can run at once on the IO scope.
     */
    private val registered: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    private var job: Job? = null

    /** Debounced push of one content id. */
    fun touch(key: String) {
        synchronized(dirty) { dirty.add(key) }
        // While a debounce job is live, the key just joins its batch, so the 8 s window counts
        // from the first touch, not the last.
        if (job?.isActive == true) return
        job = scope.launch { delay(8_000); flush() }
    }

    fun flushAsync() { scope.launch { flush() } }

    fun syncAsync() {
        // Skipped when logged out or when there is no positive profile id; flush has no such
        // check.
        if (!Svc.prefs.loggedIn || Svc.prefs.profileId <= 0) return
        scope.launch { sync() }
    }

    suspend fun flush() {
        // Snapshot and clear under the lock, so keys touched during the push go into the next
        // batch.
        val keys = synchronized(dirty) { dirty.toList().also { dirty.clear() } }
        if (keys.isEmpty()) return
        try {
            push(keys)
        } catch (_: Exception) {
            // re-queue so the next flush retries
            synchronized(dirty) { dirty.addAll(keys) }
            return
        }
        // Register each newly watched title once per process in the shared
        // continue-watching list.
        try { registerHistory(keys) } catch (_: Exception) {}
    }

    /**
     * Add watched titles to the shared `aniwatch_continue_watching` list;
     * each title keeps a single entry, the newest one last.
     */
    private suspend fun registerHistory(keys: List<String>) {
        // add returns false for keys already present, so each key passes once; two episodes of one
        // title both pass, and the later one replaces the earlier entry.
        val fresh = keys.filter { registered.add(it) }
        if (fresh.isEmpty()) return
        val catalog = Svc.api.cachedCatalog()
        val state = Svc.api.getState()
        val raw = state[HISTORY_KEY]
        var arr = try { JSONArray(raw ?: "[]") } catch (_: Exception) { JSONArray() }
        for (key in fresh) {
            // For key "42_S1_E3": titleId 42, s 1, e 3, and the link ends
            // "/icerik/sezon/1/bolum/3"; a key with no episode suffix gets no season part.
            val titleId = key.substringBefore('_').toIntOrNull() ?: continue
            val title = catalog.firstOrNull { it.id == titleId } ?: continue
            val m = Regex("_S(\\d+)_E(\\d+)$").find(key)
            val s = m?.groupValues?.get(1)?.toIntOrNull()
            val e = m?.groupValues?.get(2)?.toIntOrNull()
            val pid = title.pid.ifBlank { title.id.toString() }
            val link = "/izle/$pid/icerik" +
                if (s != null && e != null) "/sezon/$s/bolum/$e" else ""
            // drop any existing entry for this title; the new one goes last
            val next = JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.opt("id")?.toString() != titleId.toString()) next.put(o)
            }
            next.put(JSONObject()
                .put("id", titleId)
                .put("title", title.title)
                .put("thumb", title.thumb)
                .put("type", title.type)
                .put("timestamp", System.currentTimeMillis())
                .put("subTitle", if (s != null) "$s. Sezon $e. Bölüm" else title.time)
                .put("link", link))
            arr = next
        }
        // keep at most 20 entries
        while (arr.length() > 20) arr.remove(0)
        Svc.api.putState(mapOf(HISTORY_KEY to arr.toString()))
    }

    private suspend fun push(keys: List<String>) {
        val map = JSONObject()
        for (k in keys) {
            val p = Svc.prefs.getProgress(k) ?: continue
            // Entries with no positive duration are skipped, and milliseconds become whole seconds
            // by integer division, so posMs 65900 gives c 65.
            if (p.durMs <= 0) continue
            map.put(k, JSONObject()
                .put("c", p.posMs / 1000).put("d", p.durMs / 1000).put("t", p.ts))
        }
        if (map.length() > 0) Svc.api.putState(mapOf(KEY to map.toString()))
    }

    /** Pull remote progress and reconcile (newest write wins, both directions). */
    suspend fun sync() {
        val state = try {
            // Migration runs before reading, so allProgress below sees migrated entries; if it
            // throws, the sync is abandoned.
            Svc.prefs.migrateLegacyProgress() // migrate legacy entries first
            Svc.api.getState()
        } catch (_: Exception) { return }
        try {
            val map = try { JSONObject(state[KEY] ?: "{}") } catch (_: Exception) { JSONObject() }
            val local = Svc.prefs.allProgress().associateBy { it.contentId }
            val pushBack = mutableListOf<String>()
            val remoteIds = mutableSetOf<String>()
            for (k in map.keys()) {
                remoteIds.add(k)
                val r = map.optJSONObject(k) ?: continue
                val remoteTs = r.optLong("t", 0)
                val lp = local[k]
                // Remote wins only when it is strictly newer or there is no local entry; equal
                // timestamps change nothing. Seconds go back to ms, so c 65 becomes 65000.
                if (lp == null || remoteTs > lp.ts) {
                    val dur = r.optLong("d", 0) * 1000
                    if (dur > 0) Svc.prefs.putRemoteProgress(
                        k, r.optLong("c", 0) * 1000, dur, remoteTs)
                } else if (lp.ts > remoteTs) pushBack.add(k)
            }
            // Local entries missing from the remote map are pushed too.
            for (k in local.keys) if (k !in remoteIds) pushBack.add(k)
            if (pushBack.isNotEmpty()) push(pushBack)
        } catch (_: Exception) {}
    }
}
