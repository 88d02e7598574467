/*
 * Drives the app's player end to end under Robolectric against the stub server. Each test opens a
 * title's detail page, taps a play button, then repeatedly steps Robolectric's main looper and
 * polls the ExoPlayer found in the window's view tree. The checks cover the loaded source URI, its
 * subtitles, the toast on fallback, auto-next and the progress saved locally and on the server.
 * ServerRule is the outer rule, so the server, the network and the login are ready before
 * MainActivity launches.
 */
package xyz.oblavan.app

import java.util.concurrent.TimeUnit
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import xyz.oblavan.app.data.ProgressSync
import xyz.oblavan.app.ui.Playback

/** The player, started from the detail page of Sahil Kasabası (series 11; S1E1 is episode 11101). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class PlayerTest {
    // Effects resume on the test's main thread, as on a device, so ExoPlayer is called on its thread.
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * ServerRule wraps the compose rule, so the login as profile 1 is done before the activity
     * starts.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule("deniz", "deniz123", 1)).around(rule)

    /**
     * Waits up to 10 s until at least one node shows the text [s].
     */
    private fun waitText(s: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The compose clock is moved 5 s first so the app gets past its start. There can be several
     * nodes with the title's description, so the first is tapped. Then the test waits for [button]
     * on the detail page and taps it.
     */
    private fun play(button: String = "Geri Dönüş", title: String = "Sahil Kasabası") {
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(title).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(title).onFirst().performClick()
        waitText(button)
        rule.onNodeWithText(button).performClick()
    }

    /**
     * Null until a PlayerView with a player is in the activity's window.
     */
    private fun player(): Player? = playerIn(rule.activity.window.decorView)

    /** ExoPlayer's clock is Robolectric's: each poll moves it on by 100 ms. */
    private fun waitPlayer(ms: Long, cond: () -> Boolean) =
        rule.waitUntil(ms) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); cond() }

    /**
     * Null while no media item is loaded, so it can be polled before the player has one.
     */
    private fun uri() = player()?.currentMediaItem?.localConfiguration?.uri?.toString()

    /**
     * The saved source label is set before playing, so the player starts on the MP4 source instead
     * of the default HLS one.
     */
    @Test fun playsPreferredSourceWithSubtitlesThenAutoNext() {
        Svc.prefs.sourceLabel = "Yedek MP4"
        play()
        waitPlayer(10_000) { uri() == TestServer.base + "/media/clip.mp4" }
        // The subtitle list is read from the loaded media item, and the assertions check both its
        // order and the first track's URI.
        val subs = player()!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations
        assertEquals(listOf("Türkçe", "English"), subs.map { it.label })
        assertEquals(TestServer.base + "/media/subs/tr.vtt", subs[0].uri.toString())
        // The 2 s clip ends; auto-next is on, so S1E2 follows and S1E1 counts as watched.
        waitPlayer(15_000) { Playback.index == 1 }
        // A finished episode is stored with fraction exactly 1, under the key
        // "<series>_S<season>_E<episode>".
        assertEquals(1f, Svc.prefs.getProgress("11_S1_E1")!!.fraction)
    }

    /**
     * No source label is saved, so the first (HLS) source is used; a position past 500 ms shows it
     * really plays and is not just loaded.
     */
    @Test fun playsHlsSourceByDefault() {
        play()
        waitPlayer(10_000) { uri() == TestServer.base + "/media/hls/master.m3u8" && player()!!.currentPosition > 500 }
    }

    @Test fun failedSourceFallsBackToNext() {
        // Mutfak Savaşları's first source (Oblavan HD) names a playlist that the server doesn't have.
        play("Tanışma", "Mutfak Savaşları")
        // The wait is 20 s because the failing playlist has to error out before the next source is
        // tried.
        waitPlayer(20_000) { uri() == TestServer.base + "/media/clip.mp4" }
        // The toast names the failed source and the one tried next.
        assertEquals("\"Oblavan HD\" çalışmadı, \"Yedek MP4\" deneniyor…", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Saving 1 s of 60 s beforehand makes the detail page offer the resume button.
     */
    @Test fun resumesAndSavesProgressOnLeaving() {
        Svc.prefs.sourceLabel = "Yedek MP4"
        Svc.prefs.setProgress("11_S1_E1", 1_000, 60_000)
        play("Kaldığın Yerden Devam Et")
        // A positive duration means the media is prepared, so the start position can be checked.
        waitPlayer(10_000) { (player()?.duration ?: 0) > 0 }
        assertTrue(player()!!.currentPosition >= 1_000)
        // Back is pressed on the UI thread; leaving the player is what writes the progress.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitText("Kaldığın Yerden Devam Et")
        val p = Svc.prefs.getProgress("11_S1_E1")!!
        // After playback the stored duration is the clip's real one, so it falls in 1..10 000 ms,
        // no longer the 60 000 set before, and the position has not gone back.
        assertTrue(p.durMs in 1..10_000 && p.posMs >= 1_000)
        runBlocking { ProgressSync.flush() }
        // The flush pushed the entry, so its key appears in the server's time-tracker state.
        assertTrue("\"11_S1_E1\"" in runBlocking { Svc.api.getState() }["aniwatch_time_tracker"].orEmpty())
    }
}
