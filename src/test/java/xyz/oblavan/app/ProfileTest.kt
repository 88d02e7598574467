/*
 * Compose UI tests of the Profile tab against the stub server, each starting with the login
 * already done by ServerRule. ProfileTest checks the account e-mail, its role badge and the count
 * of started titles, which comes from saved progress. It also checks that quality, resize and
 * auto-next choices survive recreating the activity, both in Svc.prefs and in the selected chips.
 * UnapprovedProfileTest uses profile 4 of an account not approved yet and expects the pending
 * notice instead of an active membership.
 */
package xyz.oblavan.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Profile tab: account from the server, stats from saved progress, settings kept in Prefs. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * appRule lets lifecycle checks accept the IO thread as the main thread.
     */
    val rule = appRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule("deniz@oblavan.test", "deniz123", 1)).around(rule)

    /**
     * Waits up to 20 s for at least one node with text [t].
     */
    private fun waitText(t: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Moves the clock past the app's start, then taps the Profile tab.
     */
    private fun openProfile() {
        rule.mainClock.advanceTimeBy(5_000)
        waitText("Profil")
        rule.onNodeWithText("Profil").performClick()
    }

    /**
     * onNode needs exactly one scrollable node on the screen.
     */
    private fun scrollTo(t: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(t))

    @Test fun showsAccountBadgeAndStartedTitles() {
        // Two episodes of one series and a movie: two titles started.
        Svc.prefs.setProgress("11_S1_E1", 600_000, 2_400_000)
        Svc.prefs.setProgress("11_S1_E2", 60_000, 2_400_000)
        Svc.prefs.setProgress("1_MOVIE", 60_000, 5_400_000)
        openProfile()
        waitText("deniz@oblavan.test")
        rule.onNodeWithText("Yönetici").assertExists()
        scrollTo("başlanan")
        // After scrolling to the started-titles stat, its value must read 2.
        rule.onNodeWithText("2").assertExists()
    }

    @Test fun settingsAreKeptAfterRestart() {
        openProfile()
        scrollTo("480p")
        // 480p is stored as hlsQuality 2.
        rule.onNodeWithText("480p").performClick()
        scrollTo("Doldur")
        // The current value is kept, so the click can be checked as a toggle whatever it started
        // as.
        val autoNext = Svc.prefs.autoNext
        // the player card's switch comes after the download card's Wi-Fi switch
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).onLast().performClick()
        // This resize option is stored as resizeMode 1.
        rule.onNodeWithText("Doldur").performClick()
        // Recreating the activity drops in-memory state, so the asserts below read what Prefs
        // persisted.
        rule.activityRule.scenario.recreate()
        assertEquals(!autoNext, Svc.prefs.autoNext)
        assertEquals(1, Svc.prefs.resizeMode)
        assertEquals(2, Svc.prefs.hlsQuality)
        // The recreated activity starts again, so the test moves its clock and opens the tab once
        // more to check the chips.
        rule.mainClock.advanceTimeBy(5_000)
        waitText("Profil")
        rule.onNodeWithText("Profil").performClick()
        scrollTo("480p")
        rule.onNodeWithText("480p").assertIsSelected()
        scrollTo("Doldur")
        rule.onNodeWithText("Doldur").assertIsSelected()
    }
}

/** An account that is not approved yet. */
@RunWith(RobolectricTestRunner::class)
class UnapprovedProfileTest {
    val rule = appRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule("selin@oblavan.test", "selin123", 4)).around(rule)

    @Test fun showsPendingApproval() {
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Profil").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Profil").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Onay bekliyor").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Planları Gör").assertExists()
        // The active-membership text must not appear for this account.
        assertFalse(rule.onAllNodesWithText("Üyelik aktif").fetchSemanticsNodes().isNotEmpty())
    }
}
