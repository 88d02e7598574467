/*
 * Robolectric tests of Api and Svc against the server that ServerRule serves at TestServer.base.
 * They cover how failures become ApiException, OfflineException or IllegalArgumentException; that
 * the session cookie survives a new Api and is cleared by logout; that the profile id scopes
 * server state; that the catalog cache falls back and tolerates damage; and the probe rule. Every
 * test works through the shared Svc.prefs and Svc.api, so changes to baseUrl or profileId take
 * effect on the next call.
 */
package xyz.oblavan.app

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.oblavan.app.data.Api
import xyz.oblavan.app.data.ApiException
import xyz.oblavan.app.data.OfflineException
import xyz.oblavan.app.data.PersistentCookieJar

/**
 * Loopback port 1. The tests use it as an unreachable server, and calls to it are expected to end
 * in OfflineException.
 */
const val DEAD = "http://127.0.0.1:1"

/** The exception a call throws, or null. */
fun err(block: suspend () -> Unit): Exception? = runBlocking { try { block(); null } catch (e: Exception) { e } }

/** Api's error mapping, session cookie, profile header and catalog cache; Svc's probe rule. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    @get:Rule val server = ServerRule()
    private val api get() = Svc.api

    @Test fun failuresBecomeApiOfflineOrUrlErrors() {
        // The setter trims surrounding spaces and a trailing slash, as the next assertion shows.
        Svc.prefs.baseUrl = "  ${TestServer.base}/ "
        assertEquals(TestServer.base, Svc.prefs.baseUrl)
        val bad = err { api.login("mert", "yanlis") } as ApiException
        assertEquals(listOf("401", "E-posta veya şifre hatalı", "invalid_credentials"), listOf("${bad.status}", bad.message, bad.code))
        assertEquals(401, (err { api.profiles() } as ApiException).status)
        // registrationOpen is false when the server answers and true when it cannot be reached
        // (see the DEAD case below).
        assertFalse(runBlocking { api.registrationOpen() })
        Svc.prefs.baseUrl = DEAD
        assertTrue(err { api.login("mert", "mert123") } is OfflineException)
        assertTrue(runBlocking { api.registrationOpen() })
        Svc.prefs.baseUrl = "sunucu"
        // A base URL with no scheme fails with IllegalArgumentException rather than being treated
        // as offline.
        assertTrue(err { api.login("mert", "mert123") } is IllegalArgumentException)
    }

    @Test fun sessionCookieOutlivesRestartUntilLogout() = runBlocking {
        assertFalse(api.sessionActive())
        api.login("mert", "mert123")
        // A fresh Api over a new client whose PersistentCookieJar reads from storage stands in for
        // an app restart. It must still see the session.
        val restarted = Api(OkHttpClient.Builder().cookieJar(PersistentCookieJar(Svc.app)).build(), Svc.prefs)
        assertTrue(restarted.sessionActive())
        api.logout()
        // Logout empties the "oblavan_cookies" SharedPreferences, so a later restart cannot bring
        // the session back.
        assertEquals(emptyMap<String, Any>(), Svc.app.getSharedPreferences("oblavan_cookies", 0).all)
        assertFalse(api.sessionActive())
    }

    @Test fun profileHeaderScopesState() = runBlocking {
        api.login("deniz", "deniz123")
        Svc.prefs.profileId = 1; api.putState(mapOf("datatests" to "bir"))
        assertEquals("bir", api.getState()["datatests"])
        Svc.prefs.profileId = 2; assertEquals(null, api.getState()["datatests"])
        // An id the account does not own is rejected with code bad_profile.
        Svc.prefs.profileId = 4
        assertEquals("bad_profile", (err { api.getState() } as ApiException).code)
    }

    @Test fun catalogCacheKeepsLastGoodCopyAndSwallowsCorruption() = runBlocking {
        api.login("mert", "mert123")
        val n = api.catalog().size
        assertTrue(n > 0)
        Svc.prefs.baseUrl = DEAD
        assertTrue(err { api.catalog() } is OfflineException)
        // The copy from the successful fetch outlives the failed one. A damaged cache string gives
        // an empty list rather than an exception.
        assertEquals(n, api.cachedCatalog().size)
        Svc.prefs.catalogCache = "{bozuk"
        assertEquals(0, api.cachedCatalog().size)
    }

    @Test fun twoFailedProbesInARowMarkServerDown() {
        // A single failure between successes keeps the server online; only a second failure in a
        // row marks it down, and one success brings it back.
        Svc.reportProbe(false); Svc.reportProbe(true); Svc.reportProbe(false)
        assertTrue(Svc.online.value)
        Svc.reportProbe(false)
        assertFalse(Svc.online.value)
        Svc.reportProbe(true)
        assertTrue(Svc.online.value)
    }
}
