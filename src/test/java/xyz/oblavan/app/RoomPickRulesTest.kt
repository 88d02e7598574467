/*
 * Tests the choices that downloads and the home screen make, without UI, against the stub server.
 * Downloads.pickVariant resolves an HLS URL to a variant playlist under a quality cap. pickSource
 * prefers the saved source label. buildRows builds the continue-watching row from saved progress.
 */
package xyz.oblavan.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.oblavan.app.download.Downloads
import xyz.oblavan.app.download.pickSource
import xyz.oblavan.app.ui.buildRows

/** The choices downloads and the home rows make (deniz, profile 1). */
@RunWith(RobolectricTestRunner::class)
class RoomPickRulesTest {
    @get:Rule val server = ServerRule("deniz", "deniz123", 1)

    @Test fun downloadPicksVariantUnderCapAndSavedSource() {
        val hls = TestServer.base + "/media/hls/"
        // A master playlist with cap 1 resolves to its 240p variant. A variant URL is returned as
        // it is, and so is a playlist the server doesn't have.
        assertEquals(hls + "240p.m3u8", Downloads.pickVariant(hls + "master.m3u8", 1))
        assertEquals(hls + "144p.m3u8", Downloads.pickVariant(hls + "144p.m3u8", 2))
        assertEquals(hls + "yok.m3u8", Downloads.pickVariant(hls + "yok.m3u8", 0))
        val list = runBlocking { Svc.api.sources(1, null) }
        Svc.prefs.sourceLabel = list[1].label
        // pickSource returns the source whose label is saved, falls back to the first one when the
        // label is unknown, and returns null for an empty list.
        assertEquals(list[1], pickSource(list))
        Svc.prefs.sourceLabel = "Eski kaynak"
        assertEquals(list[0], pickSource(list))
        assertNull(pickSource(emptyList()))
    }

    /**
     * Only the entry at 60% qualifies; 96% counts as finished and 5% as barely started.
     */
    @Test fun continueWatchingSkipsFinishedAndBarelyStarted() {
        val cat = runBlocking { Svc.api.catalog() }
        Svc.prefs.putRemoteProgress("1_MOVIE", 60_000, 100_000, 3)
        Svc.prefs.putRemoteProgress("2_MOVIE", 96_000, 100_000, 2)
        Svc.prefs.putRemoteProgress("3_MOVIE", 5_000, 100_000, 1)
        val row = buildRows(cat, cat, 0, emptyList(), "").first { it.name == "İzlemeye Devam Et" }
        assertEquals(listOf(1), row.items.map { it.id })
    }
}
