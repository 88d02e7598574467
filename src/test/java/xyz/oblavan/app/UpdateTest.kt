package xyz.oblavan.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import xyz.oblavan.app.update.UpdateState
import xyz.oblavan.app.update.Updater

/**
 * App update against the server replacement announcing 2.0 (the APK the build makes with version
 * code 2). Updater is one object for the whole test JVM: each test ends with the server announcing no
 * update and the app clearing its offer on a check.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    val rule = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule()).around(rule)
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun start(mandatory: Boolean) {
        TestServer.server.appVersion = "2.0"; TestServer.server.appMandatory = mandatory
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.mainClock.advanceTimeBy(5_000)
        waitFor("Yeni sürüm: v2.0")
    }

    /** Also runs the main looper, where broadcasts land: the compose rule does not run it by itself. */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        ShadowLooper.idleMainLooper(); rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @After fun reset() {
        TestServer.server.apply { appVersion = null; appMandatory = false; apkFile = null }
        Updater.check()
        rule.waitUntil(10_000) { Updater.state.value == UpdateState.None }
        scenario?.close()
    }

    @Test fun optionalUpdateIsOfferedAndLaterHidesIt() {
        start(mandatory = false)
        rule.onNodeWithText("Sonra").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Yeni sürüm: v2.0").fetchSemanticsNodes().isEmpty() }
    }
}
