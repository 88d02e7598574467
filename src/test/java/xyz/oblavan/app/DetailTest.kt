/*
 * Compose tests of the title detail screen inside MainActivity, logged in with ServerRule's
 * account and profile 1. Each test opens the series from the home screen. One switches season tabs
 * and queues a season download, checked through Svc.store; the other toggles the favourite,
 * checked in the server state through Api.getState. A StandardTestDispatcher makes effects resume
 * on the main thread.
 */
package xyz.oblavan.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The title detail, opened from the home screen: Sahil Kasabası (series 11, two seasons; S2E3 not playable). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class DetailTest {
    // Effects resume on the test's main thread, as on a device (the default test dispatcher is unconfined,
    // so code after withContext(IO), like the download toast, would run on an IO thread).
    @OptIn(ExperimentalTestApi::class)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * RuleChain runs ServerRule's setup before the compose rule starts the activity, and its
     * teardown after the activity closes.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule("deniz", "deniz123", 1)).around(rule)

    private fun waitText(s: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Advances the main clock 5,000 ms, waits for any node described as "Sahil Kasabası" (hero or
     * poster card) and opens the first. The detail counts as loaded once "Sezonu indir" shows.
     */
    private fun openSeries() {
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Sahil Kasabası").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Sahil Kasabası").onFirst().performClick()
        waitText("Sezonu indir")
    }

    @Test fun seasonTabsShowEpisodesAndSeasonDownloadQueuesPlayableOnes() {
        openSeries()
        waitText("Geri Dönüş")
        // Only the selected season's episodes are listed: season 1 shows "Geri Dönüş" but not
        // "Yeni Komşu", and switching tabs swaps them.
        rule.onNodeWithText("Yeni Komşu").assertDoesNotExist()
        rule.onNodeWithText("Sezon 2").performClick()
        waitText("Yeni Komşu")
        rule.onNodeWithText("Geri Dönüş").assertDoesNotExist()
        rule.onNodeWithText("Sezonu indir").performClick()
        // The toast appears only after the download work, so the test waits for it. The count of 2
        // matches the two queued ids; S2E3 is left out as not playable.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("2 bölüm indirmeye eklendi", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("e11_11201", "e11_11202"), Svc.store.items.value.map { it.contentId }.toSet())
    }

    @Test fun favouriteButtonChangesServerList() {
        openSeries()
        // Reads the favourites entry from the server state for the current profile and checks for
        // the quoted id "11" as a substring.
        fun favs() = runBlocking { Svc.api.getState()["aniwatch_favorites_list"].orEmpty() }
        // Matches either label, so the same node is found whatever the starting state. Two clicks
        // add the title and remove it again, leaving the server list as it was.
        val button = rule.onNode(hasContentDescription("Listeme ekle") or hasContentDescription("Listemden çıkar"))
        button.performClick()
        rule.waitUntil(10_000) { "\"11\"" in favs() }
        button.performClick()
        rule.waitUntil(10_000) { "\"11\"" !in favs() }
    }
}
