/*
 * Exercises the local progress store in Svc.prefs, clearing the session, ProgressSync and Favs
 * against the stub server, logged in as profile 2. Progress lives in one SharedPreferences file
 * per profile, with "pos|dur|ts" strings per content id, and a legacy file is migrated into it.
 * ProgressSync merges local entries with the server's "aniwatch_time_tracker" JSON by timestamp.
 * Favs keeps a per-profile dirty marker so that a toggle that failed to push wins on the next
 * sync.
 */
package xyz.oblavan.app

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.oblavan.app.data.Favs
import xyz.oblavan.app.data.ProgressSync

/** Local progress, session clearing, progress sync and favourites sync (deniz, profile 2). */
@RunWith(RobolectricTestRunner::class)
class PrefsSyncRulesTest {
    @get:Rule val server = ServerRule("deniz", "deniz123", 2)
    /**
     * A getter, so each use reads the current Svc.prefs.
     */
    private val p get() = Svc.prefs
    private fun file(name: String) = Svc.app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Entries are kept per profile. "x|1|2" (bad position) and "1|2" (two fields) are dropped.
     * "1|2|?" is kept with ts 0. The legacy key "t7" becomes "7_MOVIE" while "x7" is not carried
     * over. allProgress lists the newest first: ts 3, then ts 0. A later legacy entry is ignored
     * by another profile's migration, so the migration runs only once.
     */
    @Test fun progressIsPerProfileDropsMalformedAndMigratesLegacyOnce() {
        p.profileId = 1; p.putRemoteProgress("1_MOVIE", 90_000, 3_600_000, 5)
        p.profileId = 2; assertNull(p.getProgress("1_MOVIE"))
        file("oblavan_prog_2").edit().putString("2_MOVIE", "x|1|2").putString("3_MOVIE", "1|2")
            .putString("4_MOVIE", "1|2|?").commit()
        file("oblavan_progress").edit().putString("t7", "1000|2000|3").putString("x7", "1|2|3").commit()
        p.migrateLegacyProgress()
        assertEquals(listOf("7_MOVIE" to 3L, "4_MOVIE" to 0L), p.allProgress().map { it.contentId to it.ts })
        file("oblavan_progress").edit().putString("t8", "1|2|3").commit()
        p.profileId = 1; p.migrateLegacyProgress()
        assertEquals(listOf("1_MOVIE"), p.allProgress().map { it.contentId })
    }

    @Test fun clearSessionKeepsServerSettingsAndProgress() {
        // Session fields, app settings and a progress entry are set before clearing.
        p.profileName = "Çocuklar"; p.autoNext = false; p.sourceLabel = "Yedek MP4"; p.putRemoteProgress("1_MOVIE", 1, 2, 3)
        p.clearSession()
        // Only the login, the profile id and the profile name are reset.
        assertEquals(listOf(false, 0, ""), listOf(p.loggedIn, p.profileId, p.profileName))
        assertEquals(listOf(TestServer.base, false, "Yedek MP4"), listOf(p.baseUrl, p.autoNext, p.sourceLabel))
        // Progress survives: profile 2's file still has the entry.
        p.profileId = 2; assertEquals(1L, p.getProgress("1_MOVIE")?.posMs)
    }

    /**
     * Remote entries hold c (position, s), d (duration, s) and t (timestamp). 1_MOVIE: remote t
     * 2000 beats local 1000, so locally 100 s becomes 100 000 ms. 2_MOVIE: local ts 3000 beats
     * remote 1000, so 50 000 ms stays and is pushed as c 50. 3_MOVIE exists only remotely and
     * becomes 7 000 ms. 4_MOVIE exists only locally and is pushed as c 9.
     */
    @Test fun syncKeepsNewestAndPushesLocalNewerAndLocalOnly() = runBlocking {
        fun e(c: Int, d: Int, t: Long) = JSONObject().put("c", c).put("d", d).put("t", t)
        Svc.api.putState(mapOf("aniwatch_time_tracker" to JSONObject().put("1_MOVIE", e(100, 1000, 2000))
            .put("2_MOVIE", e(5, 1000, 1000)).put("3_MOVIE", e(7, 100, 500)).toString()))
        p.putRemoteProgress("1_MOVIE", 1_000, 1_000_000, 1000)
        p.putRemoteProgress("2_MOVIE", 50_000, 1_000_000, 3000)
        p.putRemoteProgress("4_MOVIE", 9_000, 60_000, 4000)
        ProgressSync.sync()
        assertEquals(listOf(100_000L, 50_000L, 7_000L, 9_000L), (1..4).map { p.getProgress("${it}_MOVIE")?.posMs })
        val remote = JSONObject(Svc.api.getState()["aniwatch_time_tracker"]!!)
        assertEquals(listOf(50, 9), listOf("2_MOVIE", "4_MOVIE").map { remote.getJSONObject(it).getInt("c") })
    }

    /**
     * The server already holds two other titles' entries; pushing one new entry merges it, so all
     * three keys remain.
     */
    @Test fun pushedEntryJoinsOtherTitlesProgressOnServer() = runBlocking {
        val key = "aniwatch_time_tracker"
        fun e(c: Int) = JSONObject().put("c", c).put("d", 1400).put("t", 1000)
        Svc.api.putState(mapOf(key to JSONObject().put("21_S1_E1", e(600)).put("12_S1_E2", e(30)).toString()))
        p.setProgress("21_S1_E2", 90_000, 1_400_000)
        ProgressSync.flush()
        assertEquals(setOf("21_S1_E1", "12_S1_E2", "21_S1_E2"), JSONObject(Svc.api.getState()[key]!!).keys().asSequence().toSet())
    }

    @Test fun failedFlushIsRetriedAndAddsContinueWatching() = runBlocking {
        Svc.api.catalog()
        // The unreachable base URL makes the first flush fail, and the entry stays pending.
        p.baseUrl = DEAD
        p.setProgress("12_S2_E1", 65_900, 1_800_000)
        ProgressSync.flush()
        p.baseUrl = TestServer.base
        // The retry reaches the server: 65 900 ms is stored as c 65, since whole seconds are kept.
        // Title 12 gets a continue-watching entry linking to season 2, episode 1.
        ProgressSync.flush()
        val st = Svc.api.getState()
        assertEquals(65, JSONObject(st["aniwatch_time_tracker"]!!).getJSONObject("12_S2_E1").getInt("c"))
        val h = JSONArray(st["aniwatch_continue_watching"]!!).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals("/izle/12/icerik/sezon/2/bolum/1", h.first { it.getInt("id") == 12 }.getString("link"))
    }

    @Test fun unpushedToggleWinsOverServerListOnSync() = runBlocking {
        val key = "aniwatch_favorites_list"
        // The server list mixes a string and a number; both are read as ids.
        Svc.api.putState(mapOf(key to "[\"3\",4]"))
        Favs.reload(); Favs.sync()
        assertEquals(setOf(3, 4), Favs.ids.value)
        p.baseUrl = DEAD
        // The toggle's push fails against the dead URL; the sleep lets that attempt finish first.
        Favs.toggle(4); Thread.sleep(300)
        p.baseUrl = TestServer.base
        Favs.sync()
        // The local removal of 4 wins over the server's list. The list is written back as strings
        // and the profile's dirty marker is cleared.
        assertEquals(setOf(3), Favs.ids.value)
        assertEquals("[\"3\"]", Svc.api.getState()[key])
        assertEquals("", p.getStr("favs_dirty_2"))
    }

    @Test fun quickTogglesLeaveNewestListOnServer() = runBlocking {
        // the first toggle's push is slow, so the second one's would land first
        var first = true
        // Only the first PUT is held back 500 ms: the flag turns false the first time a PUT
        // matches.
        delayRequests(500) { r -> (r.method == "PUT" && first).also { if (it) first = false } }
        Favs.reload()
        Favs.toggle(3); Thread.sleep(100); Favs.toggle(4)
        // Both pushes have finished; the server must end with the list holding both ids, in toggle
        // order.
        Thread.sleep(1_500)
        assertEquals("[\"3\",\"4\"]", Svc.api.getState()["aniwatch_favorites_list"])
        assertEquals("", p.getStr("favs_dirty_2"))
    }
}
