package xyz.oblavan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: against the server replacement, MainActivity runs past the splash and shows the
 * welcome screen with the server's landing texts; a PNG of it is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    val rule = appRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule()).around(rule)

    @Test fun startsOnWelcomeScreen() {
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Filmler, diziler ve animeler tek yerde").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Oturum Aç").assertExists()
        val decor = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(320), decor.height.coerceAtLeast(470), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
