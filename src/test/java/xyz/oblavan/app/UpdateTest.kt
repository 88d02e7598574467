package xyz.oblavan.app

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * App update against the server replacement announcing 2.0 (the APK the build makes with version
 * code 2). The test helpers put the server and Updater back before each test.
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

    @After fun close() { scenario?.close() }

    @Test fun optionalUpdateIsOfferedAndLaterHidesIt() {
        start(mandatory = false)
        rule.onNodeWithText("Sonra").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Yeni sürüm: v2.0").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun mandatoryUpdateAsksPermissionDownloadsAndInstalls() {
        start(mandatory = true)
        rule.onNodeWithText("Sonra").assertDoesNotExist()
        rule.onNodeWithText("Güncelle").performClick()
        rule.onNodeWithText("İzin ver").performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)
        // back from the settings with the permission: the download starts, and the server has no APK
        lateinit var activity: MainActivity
        scenario!!.onActivity { activity = it; shadowOf(it.packageManager).setCanRequestPackageInstalls(true) }
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Güncelleme dosyası sunucuda yok")

        TestServer.server.apkFile = File("target/update/oblavan-update.apk")
        rule.onNodeWithText("Tekrar dene").performClick()
        val installer = activity.packageManager.packageInstaller
        rule.waitUntil(20_000) { installer.allSessions.isNotEmpty() && receiver(installer) != null }
        // Robolectric's commit reports success with no status: the test hands the session's receiver
        // the results a device gives
        receiver(installer)!!.sendIntent(activity, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null)
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); app.peekNextStartedActivity()?.action == "android.content.pm.action.CONFIRM_INSTALL" }
        receiver(installer)!!.sendIntent(activity, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED), null, null)
        waitFor("Kurulum iptal edildi")
    }

    @Test fun newerOfferAfterSkippingFailedInstallDownloadsAgain() {
        TestServer.server.apkFile = File("target/update/oblavan-update.apk")
        start(mandatory = false)
        scenario!!.onActivity { shadowOf(it.packageManager).setCanRequestPackageInstalls(true) }
        rule.onNodeWithText("Güncelle").performClick()
        // Robolectric's install session answers with no status, which the app takes as a failure
        waitFor("Kurulum başarısız")
        rule.onNodeWithText("Sonra").performClick()
        // the server now offers 3.0 and has no APK: the one downloaded for 2.0 is not installed as 3.0
        TestServer.server.appVersion = "3.0"; TestServer.server.apkFile = null
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Yeni sürüm: v3.0")
        rule.onNodeWithText("Güncelle").performClick()
        waitFor("Güncelleme dosyası sunucuda yok")
    }

    /**
     * Read from Robolectric's session map, not through openSession: called while the app opens its
     * session, openSession would put a second Session in its place, and the app's commit would miss.
     */
    private fun receiver(installer: PackageInstaller): IntentSender? = installer.allSessions.singleOrNull()?.let { info ->
        ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(Shadow.extract(installer), "sessions")[info.sessionId]
            ?.let { ReflectionHelpers.getField(Shadow.extract(it), "statusReceiver") }
    }
}
