/*
 * Compose tests of the way from the welcome screen through the login form and profile picker, and
 * back out by logout, against ServerRule's server. logIn fills the form; the tests then check the
 * stored profile id and the header it adds to requests, a wrong password, and logout. Each test
 * begins on the welcome screen, whose "Oturum Aç" bar opens the form.
 */
package xyz.oblavan.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign in, pick a profile and log out, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    val rule = appRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule()).around(rule)

    private fun waitText(t: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The login screen has more than one "Oturum Aç" node, so onLast picks the submit button. Each
     * field is found as an editable node with its label text.
     */
    private fun logIn(pass: String) {
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("Oturum Aç").performClick()
        waitText("E-posta")
        rule.onNode(hasSetTextAction() and hasText("E-posta")).performTextInput("deniz@oblavan.test")
        rule.onNode(hasSetTextAction() and hasText("Şifre")).performTextInput(pass)
        rule.onAllNodesWithText("Oturum Aç").onLast().performClick()
    }

    /**
     * Picking the profile must store profileId 1. A raw request through Svc.client with header 1
     * then reads that profile's state, which must contain the key just written through Api.
     */
    @Test fun newUserLogsInAndPicksProfileSentWithEachRequest() {
        logIn("deniz123")
        waitText("Kim izliyor?"); waitText("Deniz")
        rule.onNodeWithText("Deniz").performClick()
        rule.waitForIdle()
        assertEquals(1, Svc.prefs.profileId)
        // A state key written now lands in profile 1's state on the server.
        runBlocking { Svc.api.putState(mapOf("login_test" to "1")) }
        val req = Request.Builder().url(TestServer.base + "/api/state").header("X-Profile-Id", "1").build()
        val body = Svc.client.newCall(req).execute().use { it.body!!.string() }
        assert(body.contains("login_test")) { body }
    }

    /**
     * A wrong password shows the server's message, stores no login and keeps the form open.
     */
    @Test fun wrongPasswordShowsServerMessageAndStays() {
        logIn("yanlis")
        waitText("E-posta veya şifre hatalı")
        assertFalse(Svc.prefs.loggedIn)
        rule.onNode(hasSetTextAction() and hasText("Şifre")).assertExists()
    }

    /**
     * Logout runs from the Profile tab: scroll to "Çıkış yap", then confirm with "Çıkış Yap". The
     * test expects the welcome landing text, a stored logout, and me() returning null because the
     * session is gone.
     */
    @Test fun logoutFromProfileTabClearsSessionAndReturnsToWelcome() {
        logIn("deniz123")
        waitText("Deniz")
        rule.onNodeWithText("Deniz").performClick()
        waitText("Profil")
        rule.onNodeWithText("Profil").performClick()
        waitText("Profil Değiştir")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Çıkış yap"))
        rule.onNodeWithText("Çıkış yap").performClick()
        rule.onNodeWithText("Çıkış Yap").performClick()
        waitText("Filmler, diziler ve animeler tek yerde")
        assertFalse(Svc.prefs.loggedIn)
        assertNull(runBlocking { Svc.api.me() })
    }
}
