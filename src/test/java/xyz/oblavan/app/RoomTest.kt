package xyz.oblavan.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import xyz.oblavan.app.data.RoomClient

/** A second room member that talks to the server replacement over plain HTTP with its own cookies. */
class Peer(user: String, pass: String, private val profile: Int) {
    private val cookies = ArrayList<Cookie>()
    private val http = OkHttpClient.Builder().readTimeout(15, TimeUnit.SECONDS).cookieJar(object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { this@Peer.cookies += cookies }
        override fun loadForRequest(url: HttpUrl) = cookies.toList()
    }).build()
    private var events: BufferedSource? = null
    var id = ""

    init { call("POST", "/auth/login", JSONObject().put("username", user).put("password", pass)) }

    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val req = Request.Builder().url(TestServer.base + "/api" + path)
            .header("X-Profile-Id", "$profile").header("X-Room-Client", id)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()
        http.newCall(req).execute().use { check(it.isSuccessful) { "${it.code}" }; return JSONObject(it.body!!.string()) }
    }

    fun createRoom(titleId: Int): String = call("POST", "/rooms", JSONObject().put("titleId", titleId)).getJSONObject("room").getString("code")

    /** Opens the room's event stream (which joins it) and takes this member's id from init. */
    fun join(code: String) {
        events = http.newCall(Request.Builder().url("${TestServer.base}/api/rooms/$code/events?p=$profile").build()).execute().body!!.source()
        id = next("init").getJSONObject("you").getString("id")
    }

    /** The data of the next event called [name] on the stream. */
    fun next(name: String): JSONObject {
        var ev = ""
        while (true) {
            val line = events!!.readUtf8LineStrict()
            if (line.startsWith("event:")) ev = line.substring(6).trim()
            else if (line.startsWith("data:") && ev == name) return JSONObject(line.substring(5).trim())
        }
    }
}

fun await(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
}

/** The app (RoomClient) as a viewer; the host is a second member (deniz) over HTTP. */
@RunWith(RobolectricTestRunner::class)
class RoomClientTest {
    @get:Rule val server = ServerRule("mert", "mert123", 3)

    @Test fun hostPlayAndSeekReachViewerAndChatReachesBoth() {
        val host = Peer("deniz", "deniz123", 1)
        val code = host.createRoom(11)
        host.join(code)
        val rc = RoomClient(code)
        rc.start()
        try {
            await { rc.you.isNotBlank() }
            host.call("POST", "/rooms/$code/ctl", JSONObject().put("op", "play").put("t", 10.0))
            await { rc.state?.playing == true }
            host.call("POST", "/rooms/$code/ctl", JSONObject().put("op", "seek").put("t", 42.0))
            await { rc.state?.op == "seek" }
            assertEquals(42.0, rc.expected(rc.state!!), 1.0)

            rc.post("chat", JSONObject().put("text", "merhaba"))
            while (host.next("chat").optString("text") != "merhaba") Unit
            // the client adds to its chat list on its own thread while this one reads it
            await { runCatching { rc.chat.any { it.text == "merhaba" && it.name == "Mert" } }.getOrDefault(false) }
        } finally { rc.stop() }
    }
}

fun link(code: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse("${TestServer.base}/oda/${code.uppercase()}"))
    .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

/**
 * An invite link opens the room's screen, whose player plays the room's default source (the first,
 * HLS) once the host plays; the host's kick ends it with its message.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RoomScreenTest {
    // Effects resume on the main thread, as on a device, so RoomSync calls ExoPlayer on its thread.
    val rule = createEmptyComposeRule(StandardTestDispatcher())
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule("mert", "mert123", 3)).around(rule)

    /**
     * Compose's clock is moved by hand, 100 ms a poll as ExoPlayer's (Robolectric's) is: the room's
     * loading spinner, an endless animation, would keep Compose from ever getting idle.
     */
    private fun waitRoom(cond: () -> Boolean) = rule.waitUntil(10_000) {
        rule.mainClock.advanceTimeBy(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); cond()
    }

    @Test fun inviteLinkOpensRoomPlaysAndKickEndsIt() {
        val host = Peer("deniz", "deniz123", 1)
        val code = host.createRoom(1)
        host.join(code)
        ActivityScenario.launch<MainActivity>(link(code)).use {
            rule.mainClock.autoAdvance = false
            rule.mainClock.advanceTimeBy(5_000)
            waitRoom { rule.onAllNodesWithText("Kişiler (2)").fetchSemanticsNodes().isNotEmpty() }
            host.call("POST", "/rooms/$code/ctl", JSONObject().put("op", "play").put("t", 0.0))
            var player: Player? = null
            it.onActivity { a -> player = playerIn(a.window.decorView) }
            waitRoom { player!!.currentMediaItem?.localConfiguration?.uri.toString() == TestServer.base + "/media/hls/master.m3u8" && player!!.currentPosition > 500 }
            host.call("POST", "/rooms/$code/kick", JSONObject().put("target", 1))
            waitRoom { rule.onAllNodesWithText("Host seni odadan çıkardı.").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** The room's source (id 121011) is missing here: the viewer falls back to Yedek MP4 and stays there. */
    @Test fun viewerStaysOnFallbackWhenRoomSourceFailsHere() {
        val host = Peer("deniz", "deniz123", 1)
        val code = host.createRoom(12)
        host.join(code)
        host.call("POST", "/rooms/$code/ctl", JSONObject().put("op", "tick").put("t", 0.0).put("playing", true)
            .put("src", JSONObject().put("id", 121011).put("label", "Oblavan HD")))
        ActivityScenario.launch<MainActivity>(link(code)).use {
            rule.mainClock.autoAdvance = false
            rule.mainClock.advanceTimeBy(5_000)
            var player: Player? = null
            waitRoom { it.onActivity { a -> player = playerIn(a.window.decorView) }; player != null }
            val mp4 = TestServer.base + "/media/clip.mp4"
            fun uri() = player!!.currentMediaItem?.localConfiguration?.uri.toString()
            waitRoom { uri() == mp4 && player!!.currentPosition > 500 }
            var polls = 0
            waitRoom { assertEquals(mp4, uri()); ++polls > 30 }
        }
    }
}

/** A room link while logged out leads to welcome; the room opens once mert has logged in and picked his profile. */
@RunWith(RobolectricTestRunner::class)
class RoomLinkLoggedOutTest {
    val rule = createEmptyComposeRule().also { acceptIoAsMain() }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule()).around(rule)

    private fun waitText(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    @Test fun roomOpensAfterLoginAndProfilePick() {
        val host = Peer("deniz", "deniz123", 1)
        val code = host.createRoom(1)
        host.join(code)
        ActivityScenario.launch<MainActivity>(link(code)).use {
            rule.mainClock.advanceTimeBy(5_000)
            rule.onNodeWithText("Oturum Aç").performClick()
            waitText("E-posta")
            rule.onNode(hasSetTextAction() and hasText("E-posta")).performTextInput("mert@oblavan.test")
            rule.onNode(hasSetTextAction() and hasText("Şifre")).performTextInput("mert123")
            rule.onAllNodesWithText("Oturum Aç").onLast().performClick()
            waitText("Kim izliyor?"); waitText("Mert")
            rule.onNodeWithText("Mert").performClick()
            waitText("Kişiler (2)")
        }
    }
}

/** Birlikte İzle from the Profile tab: an account without watch-party access gets the Premium notice. */
@RunWith(RobolectricTestRunner::class)
class BirlikteTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ServerRule("mert", "mert123", 3)).around(rule)

    @Test fun createIsPremiumOnly() {
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("Profil").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Birlikte İzle"))
        rule.onNodeWithText("Birlikte İzle").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Premium üyelere özel", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Odaya katıl").assertExists()
    }
}
