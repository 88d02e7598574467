/*
 * Compose UI tests of the Search tab, which filters the catalog fetched from the stub server on
 * the device. Text, a type chip and a genre tag each narrow the results, and the tests read the
 * result count label after each change. A search confirmed with the IME action is saved as a
 * recent search in Svc.prefs under "recent_search", and clearing the list empties that setting.
 */
package xyz.oblavan.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Search tab filters the server's catalog on the phone. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    val rule = appRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule("deniz@oblavan.test", "deniz123", 1)).around(rule)

    /**
     * True when no node shows [t]; the waits below negate it to wait for a text to appear.
     */
    private fun gone(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty()

    /**
     * Moves the clock past the app's start, opens the tab and waits for the search field's
     * placeholder.
     */
    private fun openSearch() {
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitUntil(20_000) { !gone("Ara") }
        rule.onNodeWithText("Ara").performClick()
        rule.waitUntil(20_000) { !gone("İçerik, tür, oyuncu ara…") }
    }

    @Test fun textTypeAndTagNarrowResults() {
        openSearch()
        rule.onNode(hasSetTextAction()).performTextInput("fener")
        // "fener" matches one title.
        rule.waitUntil(5_000) { !gone("1 sonuç") }
        rule.onNodeWithText("Kayıp Fener").assertExists()
        assert(gone("Son Vapur"))
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("Filmler").performClick()
        // With the text cleared, the type chip alone leaves three results.
        rule.waitUntil(5_000) { !gone("3 sonuç") }
        assert(gone("Sahil Kasabası"))
        rule.onNodeWithText("Dram").performClick()
        // The genre tag narrows the three films to one.
        rule.waitUntil(5_000) { !gone("1 sonuç") }
        rule.onNodeWithText("Son Vapur").assertExists()
        // Tapping the tag again removes it, and the count returns to 3.
        rule.onNodeWithText("Dram").performClick()
        rule.waitUntil(5_000) { !gone("3 sonuç") }
    }

    @Test fun noMatchShowsEmptyState() {
        openSearch()
        rule.onNode(hasSetTextAction()).performTextInput("zzzz")
        // The IME action submits the query, which has no match, so the empty state names it.
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitUntil(5_000) { !gone("“zzzz” için sonuç bulunamadı") }
    }

    @Test fun recentSearchKeptAndCleared() {
        openSearch()
        rule.onNode(hasSetTextAction()).performTextInput("vapur")
        rule.onNode(hasSetTextAction()).performImeAction()
        // The field is cleared so the recent-search list is shown.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.waitUntil(5_000) { !gone("Son aramalar") }
        rule.onNodeWithText("vapur").assertExists()
        assertEquals("vapur", Svc.prefs.getStr("recent_search"))
        rule.onNodeWithText("Temizle").performClick()
        rule.waitUntil(5_000) { gone("Son aramalar") }
        assertEquals("", Svc.prefs.getStr("recent_search"))
    }
}
