/*
 * Keeps the current profile's favourite title ids in a StateFlow, caches them in local prefs and
 * mirrors them to one key of the server state map. reload() reads the cache, and toggle() changes
 * the set, writes the cache and a dirty flag, then pushes in the background. sync() pushes the
 * local list while that flag is set and otherwise adopts the server's list. The cache and flag
 * keys are worked out on each access, so the set follows whichever profile was current at the last
 * reload, sync or toggle.
 */
package xyz.oblavan.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import xyz.oblavan.app.Svc

/** MyList ids, stored in the "aniwatch_favorites_list" state blob. */
object Favs {
    private const val KEY = "aniwatch_favorites_list"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _ids = MutableStateFlow<Set<Int>>(emptySet())
    /** One push at a time, so an older list can never land on the server after a newer one. */
    private val pushLock = Mutex()
    val ids: StateFlow<Set<Int>> = _ids

    // Per-profile keys: each profile has its own list.
    private val cacheKey get() = "favs_${Svc.prefs.profileId}"
    private val dirtyKey get() = "favs_dirty_${Svc.prefs.profileId}"

    /**
     * Each element is turned into a string and parsed, so "12" and 12 both give 12. Non-numeric
     * entries are dropped, and malformed JSON gives an empty set.
     */
    private fun parse(raw: String): Set<Int> = try {
        val a = JSONArray(raw)
        (0 until a.length()).mapNotNull { a.opt(it)?.toString()?.toIntOrNull() }.toSet()
    } catch (_: Exception) { emptySet() }

    /**
     * Ids are written as JSON strings, so {3, 7} becomes ["3","7"].
     */
    private fun Set<Int>.toJson(): String {
        val a = JSONArray(); forEach { a.put(it.toString()) }; return a.toString()
    }

    fun reload() { _ids.value = parse(Svc.prefs.getStr(cacheKey)) }

    /** Reconcile with the server: if a toggle was not pushed last time, PUSH the local list
     *  instead of pulling (which would undo the toggle). */
    suspend fun sync() {
        try {
            if (Svc.prefs.getStr(dirtyKey) == "1") {
                Svc.api.putState(mapOf(KEY to _ids.value.toJson()))
                Svc.prefs.putStr(dirtyKey, "")
            } else {
                // A missing value returns early and leaves both the set and the cache untouched.
                val srv = Svc.api.getState()[KEY] ?: return
                _ids.value = parse(srv)
                Svc.prefs.putStr(cacheKey, _ids.value.toJson())
            }
        } catch (_: Exception) { /* offline — keep cached list */ }
    }

    fun toggle(id: Int) {
        // Adds the id if it is absent and removes it if present, so toggling 2 on {1, 2} gives
        // {1}.
        val set = if (id in _ids.value) _ids.value - id else _ids.value + id
        _ids.value = set
        Svc.prefs.putStr(cacheKey, set.toJson()); Svc.prefs.putStr(dirtyKey, "1")
        scope.launch { pushLock.withLock {
            // Push ONLY this key, as the list is now. If it fails we stay "dirty" and
            // the next sync() pushes the list instead of clobbering it with the server's.
            val json = _ids.value.toJson()
            try { Svc.api.putState(mapOf(KEY to json)) } catch (_: Exception) { return@launch }
            // The flag is cleared only after the push succeeds, and only while no later toggle
            // waits for its own push, so a failed push leaves it set for the next sync().
            try { if (_ids.value.toJson() == json) Svc.prefs.putStr(dirtyKey, "") } catch (_: Exception) {}
        } }
    }
}
