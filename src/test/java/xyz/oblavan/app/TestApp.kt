package xyz.oblavan.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import stub.StubServer
import xyz.oblavan.app.data.Api
import xyz.oblavan.app.ui.Deep
import xyz.oblavan.app.update.UpdateState
import xyz.oblavan.app.update.Updater

/** The server replacement (stubs/) on a free loopback port, started anew for each test. */
object TestServer {
    lateinit var server: StubServer
    val base: String get() = server.baseUrl

    /** A new server, so that its settings, states and rooms start from the data files. */
    fun restart() {
        if (::server.isInitialized) server.stop()
        server = StubServer().also { it.start(0) }
    }
}

/**
 * The app's process-wide objects outlive a test in the test JVM: each test starts with no update
 * offered, skipped or downloaded, no install permission, no room link and the server counted up.
 */
fun resetAppState() {
    ReflectionHelpers.getStaticField<Job?>(Updater::class.java, "job")?.cancel()
    ReflectionHelpers.getStaticField<MutableStateFlow<UpdateState>>(Updater::class.java, "_state").value = UpdateState.None
    ReflectionHelpers.setStaticField(Updater::class.java, "skipped", null)
    ReflectionHelpers.setStaticField(Updater::class.java, "apk", null)
    ReflectionHelpers.setStaticField(Updater::class.java, "mandatory", true)
    shadowOf(Svc.app.packageManager).setCanRequestPackageInstalls(false)
    Deep.room.value = null
    Svc.reportProbe(true)
    // A snapshot write from another thread (RoomClient) as an earlier test ended posted Compose's UI
    // dispatch to the main looper, which Robolectric clears between tests: Compose would wait for it
    // for ever. The dispatcher is told that nothing is posted, and posts anew.
    (AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher).let { ui ->
        ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
        ui.dispatch(EmptyCoroutineContext, Runnable {})
    }
}

/** Points Svc.api at a client that holds each request that [slow] picks for [ms] before sending it. */
fun delayRequests(ms: Long, slow: (Request) -> Boolean) {
    Svc.api = Api(Svc.client.newBuilder().addInterceptor { c ->
        if (slow(c.request())) Thread.sleep(ms)
        c.proceed(c.request())
    }.build(), Svc.prefs)
}

/** The player of the first PlayerView under [v], the app's player screen or room. */
fun playerIn(v: View): Player? = (v as? PlayerView)?.player ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { playerIn(it) }

/**
 * The compose rule for MainActivity. Compose's test dispatcher is unconfined: a coroutine that
 * resumes after network work (withContext(Dispatchers.IO)) goes on on the IO thread, where on a
 * device it would be back on the main thread. The main-thread checks of androidx's lifecycle (which
 * navigation passes through) are told that such a thread is the main thread.
 */
fun appRule() = createAndroidComposeRule<MainActivity>().also { acceptIoAsMain() }

fun acceptIoAsMain() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
    override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
    override fun postToMainThread(runnable: Runnable) = runnable.run()
    override fun isMainThread() = true
})

/**
 * Runs before MainActivity starts: points the app's base URL setting at the server replacement and,
 * when [user] is given, logs in through Api.login and picks the profile [profileId] as the login and
 * profile screens do. Robolectric's network has no internet capability, so the app would start
 * offline (and Media3 would hold downloads): the network is Wi-Fi (downloads wait for an unmetered
 * network by default) with validated internet, and is reported available, as the system does.
 */
class ServerRule(private val user: String? = null, private val pass: String = "", private val profileId: Int = 0) : ExternalResource() {
    override fun before() {
        TestServer.restart()
        resetAppState()
        val cm = Svc.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val net = cm.activeNetwork ?: ShadowNetwork.newInstance(1)
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
        Svc.prefs.baseUrl = TestServer.base
        if (user == null) return
        runBlocking { Svc.api.login(user, pass) }
        Svc.prefs.loggedIn = true
        Svc.prefs.profileId = profileId
    }
}
