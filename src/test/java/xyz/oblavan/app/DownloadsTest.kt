/*
 * Compose and service tests of downloads with an empty compose rule, so each test launches
 * MainActivity when its setup is ready. Start requests from Media3's DownloadService are only
 * recorded by Robolectric; runService hands them to one DfxDownloadService instance. waitFor polls
 * in real time until downloads reach the expected state. Tests cover downloading from the detail
 * screen, the series card's size and delete, pause and resume, and offline playback from the
 * cache.
 */
package xyz.oblavan.app

import android.net.ConnectivityManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadService
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import xyz.oblavan.app.download.DfxDownloadService
import xyz.oblavan.app.download.Dl
import xyz.oblavan.app.download.Downloads
import xyz.oblavan.app.ui.Playback
import xyz.oblavan.app.ui.downloadSeason
import xyz.oblavan.app.ui.fmtBytes

/**
 * Downloads of Sahil Kasabası S1E1 (series 11, episode 11101), its season and the movie Son Vapur
 * with default settings, so from the server replacement's first source (HLS), through
 * DfxDownloadService.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class DownloadsTest {
    // Effects resume on the main thread, as on a device; each test launches MainActivity itself.
    val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * ServerRule's setup and login run before the compose rule, and its teardown after.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule("deniz", "deniz123", 1)).around(rule)
    /**
     * Content id of S1E1; the other ids below follow the same form.
     */
    private val cid = "e11_11101"
    private lateinit var act: MainActivity
    /**
     * Created on the first runService call, or earlier by a test, then reused, so every recorded
     * start reaches the same service instance.
     */
    private var service: ServiceController<DfxDownloadService>? = null

    /**
     * Runs before each test. The map is static, so it would otherwise keep the previous test's
     * helper.
     */
    @Before fun before() {
        // Media3 keeps the service's manager helper in a static map: drop the previous test's.
        DownloadService::class.java.getDeclaredField("downloadManagerHelpers").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Captures the activity for back presses and the view tree, then advances the main clock 5,000
     * ms.
     */
    private fun launch() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { act = it }
        rule.mainClock.advanceTimeBy(5_000)
    }

    /**
     * Idles the main looper on every check so posted main-thread work runs. With sub set the text
     * matches as a substring, for headers like "1 bölüm • " followed by a size.
     */
    private fun waitText(s: String, sub: Boolean = false) =
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText(s, sub).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Fetches series 11 and enqueues episode ep of its first season with season number 1. The test
     * expects enqueue to return null.
     */
    private fun enqueue(ep: Int = 0) = runBlocking {
        val d = Svc.api.detail(11)
        assertNull(Downloads.enqueue(Svc.app, d.title, 1, d.seasons[0].episodes[ep]))
    }

    /** Robolectric only records what DownloadService.send* starts: run it on the service. */
    private fun runService() {
        // Each start recorded by a send call is handed to onStartCommand in turn, until no
        // recorded start is left.
        val s = service ?: Robolectric.buildService(DfxDownloadService::class.java).create().also { service = it }
        do s.get().onStartCommand(shadowOf(Svc.app).nextStartedService, 0, 1)
        while (shadowOf(Svc.app).peekNextStartedService() != null)
    }

    /**
     * Real-time poll with a 15 s limit that fails the test through assertTrue when time runs out.
     * Between checks it idles the main looper and sleeps 50 ms.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue(System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(); Thread.sleep(50)
        }
    }

    @Test fun episodeFromDetailShowsReadyThenDeletes() {
        launch()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Sahil Kasabası").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Sahil Kasabası").onFirst().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("İndir").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("İndir").onFirst().performClick()
        // The download button's start request must be recorded before runService can pass it on.
        rule.waitUntil(10_000) { shadowOf(Svc.app).peekNextStartedService() != null }
        runService()
        waitFor { Dl.getDownload(cid)?.state == Download.STATE_COMPLETED }
        // Back leaves the detail screen for the main screen, where the Downloads tab is opened.
        rule.runOnUiThread { act.onBackPressedDispatcher.onBackPressed() }
        rule.onAllNodesWithText("İndirilenler").onFirst().performClick()
        waitText("1 bölüm • ", true)
        rule.onNodeWithText("1 bölüm • ", true).performClick()
        // The "Sil" icon opens the confirmation, whose "Sil" button queues the removal. runService
        // then delivers it to the service.
        rule.onNodeWithContentDescription("Sil").performClick()
        rule.onNodeWithText("Sil").performClick()
        runService()
        waitText("Henüz indirme yok")
        assertTrue(Svc.store.items.value.isEmpty())
        waitFor { Dl.getDownload(cid) == null }
        // After deletion both the store's list and the counted storage are empty.
        assertEquals(0L, Dl.usedBytes())
    }

    /**
     * Both episodes are downloaded before the app starts, so the Downloads tab opens on finished
     * items.
     */
    @Test fun seriesCardShowsTotalSizeAndDeletesWholeSeries() {
        val ids = listOf(cid, "e11_11102")
        enqueue(0); enqueue(1)
        runService()
        waitFor { ids.all { Dl.getDownload(it)?.state == Download.STATE_COMPLETED } }
        launch()
        rule.onAllNodesWithText("İndirilenler").onFirst().performClick()
        // The expected header is built with the same fmtBytes over the two downloaded sizes, so it
        // matches the card's text exactly.
        val header = "2 bölüm • ${fmtBytes(ids.sumOf { Dl.getDownload(it)!!.bytesDownloaded })}"
        waitText(header)
        rule.onNodeWithText(header).performClick()
        rule.onNodeWithText("Diziyi tamamen sil").performClick()
        rule.onNodeWithText("Sil").performClick()
        runService()
        waitText("Henüz indirme yok")
        waitFor { ids.all { Dl.getDownload(it) == null } }
    }

    /**
     * The download is queued before launch and the service exists without having started. Pausing
     * must hold it in STATE_QUEUED, and "Devam Et" must take it through to the finished header.
     */
    @Test fun pauseHoldsQueueAndResumeContinues() {
        enqueue()
        // The service is up, as after an earlier download; its first start resumes the manager.
        service = Robolectric.buildService(DfxDownloadService::class.java).create()
        launch()
        rule.onAllNodesWithText("İndirilenler").onFirst().performClick()
        waitText("Sırada…")
        rule.onNodeWithText("Duraklat").performClick()
        runService()
        // "%0" shows that nothing was downloaded before the pause.
        waitText("Duraklatıldı • %0")
        // A one-second real wait, then the state is checked, so a download that kept running would
        // no longer be queued.
        Thread.sleep(1_000); ShadowLooper.idleMainLooper()
        assertEquals(Download.STATE_QUEUED, Dl.getDownload(cid)!!.state)
        rule.onNodeWithText("Devam Et").performClick()
        waitText("1 bölüm • ", true)
    }

    /**
     * Queues movie 2 (season 0, no episode) and all of season 1, three episodes here, then cuts
     * the network before launch. The app must open on the offline screen and play both kinds from
     * the cache.
     */
    @Test fun offlineOpensOnDownloadsAndPlaysFromCache() {
        runBlocking {
            assertNull(Downloads.enqueue(Svc.app, Svc.api.detail(2).title, 0, null))
            val d = Svc.api.detail(11)
            coroutineScope { downloadSeason({}, this, Svc.app, d.title, 1, d.seasons[0].episodes) }
        }
        // runService is called again while start requests remain recorded.
        while (shadowOf(Svc.app).peekNextStartedService() != null) runService()
        val ids = listOf("t2", cid, "e11_11102", "e11_11103")
        waitFor { ids.all { Dl.getDownload(it)?.state == Download.STATE_COMPLETED } }
        val cm = Svc.app.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork!!
        // Empty capabilities and an onLost to every registered callback make the app see no
        // network.
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance())
        shadowOf(cm).networkCallbacks.forEach { it.onLost(net) }
        launch()
        waitText("Çevrimdışı")
        // The player gets Dl.offlineSource: its item is the download request's, named by contentId.
        fun plays(id: String) = rule.waitUntil(10_000) {
            // Each check idles the looper 100 ms so playback advances. It passes once the player
            // that playerIn finds under the decor view has the expected media id and is past 500
            // ms.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            playerIn(act.window.decorView)?.let { it.currentMediaItem?.mediaId == id && it.currentPosition > 500 } == true
        }
        waitText("3 bölüm • ", true)
        rule.onNodeWithText("3 bölüm • ", true).performClick()
        rule.onNodeWithText("S1 B1 · Geri Dönüş").performClick()
        // Playback's queue position points at the tapped episode.
        assertEquals(cid, Playback.queue[Playback.index].contentId)
        plays(cid)
        // Back returns to the downloads list, where the movie is opened next.
        rule.runOnUiThread { act.onBackPressedDispatcher.onBackPressed() }
        waitText("Son Vapur")
        rule.onNodeWithText("Son Vapur").performClick()
        plays("t2")
    }
}
