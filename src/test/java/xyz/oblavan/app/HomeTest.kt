/*
 * Compose tests of the Home tab inside MainActivity, logged in with ServerRule's account and
 * profile 1 on a tall screen. The rule chain stores watch progress and delays the collections
 * requests before the activity starts. The tests check the server rows and the continue row, that
 * rows rebuilt after the late collections start at their first card, the series rail, and the
 * notification bell. Each test first advances the main clock 5,000 ms.
 */
package xyz.oblavan.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Home tab against the server replacement, logged in as deniz with profile 1 (a tall screen shows the rows). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class HomeTest {
    val rule = createAndroidComposeRule<MainActivity>()
    // Sahil Kasabası (11) stopped a quarter into S1E1.
    private val progress = object : ExternalResource() {
        override fun before() {
            // 600,000 of 2,400,000 is 0.25, the quarter named above, stored under the key for
            // series 11, S1 E1.
            Svc.prefs.setProgress("11_S1_E1", 600_000, 2_400_000)
        }
    }
    // The series collections arrive well after the catalog, so the rows are built twice.
    private val lateCollections = object : ExternalResource() {
        // Holds each request whose path ends in "/collections" for 1,500 ms.
        override fun before() = delayRequests(1_500) { it.url.encodedPath.endsWith("/collections") }
    }
    /**
     * Outer rules set up first: the server, then progress, then the delay, and only then does the
     * activity start.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule("deniz", "deniz123", 1)).around(progress)
        .around(lateCollections).around(rule)

    private fun waitText(s: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun showsServerRowsAndContinueWatching() {
        rule.mainClock.advanceTimeBy(5_000)
        waitText("Türkiye'de Bugün Top 10 Dizi Listesi")
        waitText("İzlemeye Devam Et")
        // The continue card names the title in text; hero and poster cards name it as image description.
        rule.onNode(hasText("Sahil Kasabası") and !hasContentDescription("Sahil Kasabası")).assertExists()
    }

    @Test fun cardRowsBuiltAnewStartAtFirstCard() {
        rule.mainClock.advanceTimeBy(5_000)
        waitText("Serileri Keşfet")
        rule.waitForIdle()
        // Every node with a horizontal scroll range is a card row. Each must report offset 0 after
        // the second build, and more than two rows are required so the check covers several.
        val rows = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).fetchSemanticsNodes()
        assert(rows.size > 2)
        rows.forEach { assertEquals(0f, it.config[SemanticsProperties.HorizontalScrollAxisRange].value(), 0f) }
    }

    @Test fun seriesRailOpensSeriesScreen() {
        rule.mainClock.advanceTimeBy(5_000)
        waitText("Serileri Keşfet")
        // Tapping the "Gece Klasikleri" rail entry must open the series screen, showing its
        // description and one of its titles.
        rule.onNodeWithText("Gece Klasikleri").performClick()
        waitText("Işıkları kapatıp izlenecek üç film.")
        waitText("Kayıp Fener")
    }

    @Test fun bellShowsNotificationsAndMarksAllRead() {
        rule.mainClock.advanceTimeBy(5_000)
        val bell = rule.onNodeWithContentDescription("Bildirimler")
        // assert throws until the badge reads "3", so runCatching turns it into a retryable check.
        rule.waitUntil(10_000) { runCatching { bell.assert(hasText("3")) }.isSuccess }
        bell.performClick()
        waitText("Kayıp Fener kataloğa eklendi.")
        rule.onNodeWithText("Tümünü okundu işaretle").performClick()
        // Polls the server's unread count (the pair's first value) until it reaches 0. After that
        // the mark-all button is gone.
        rule.waitUntil(10_000) { runBlocking { Svc.api.notifications().first } == 0 }
        rule.onNodeWithText("Tümünü okundu işaretle").assertDoesNotExist()
    }
}
