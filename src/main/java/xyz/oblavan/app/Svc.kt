/*
 * Process-wide holder of shared services and an availability signal. init must run once before any
 * lateinit field is read. It builds prefs, a persistent cookie jar, one OkHttp client that Api
 * shares, and the download metadata store, then starts watching the network. online is true only
 * when the device has internet and the server is not marked down. The network callbacks and
 * reportProbe update those two inputs, and each then calls recompute.
 */
package xyz.oblavan.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import xyz.oblavan.app.data.Api
import xyz.oblavan.app.data.DownloadStore
import xyz.oblavan.app.data.PersistentCookieJar
import xyz.oblavan.app.data.Prefs

// Kullanılabilirlik: ağ (internet) + sunucu sağlığı ayrı izleniyor; 2 ardışık
// başarısız probe'da sunucu kapalı sayılır.
object Svc {
    lateinit var app: Application
    lateinit var prefs: Prefs
    lateinit var cookies: PersistentCookieJar
    lateinit var client: OkHttpClient
    lateinit var api: Api
    lateinit var store: DownloadStore

    private val _online = MutableStateFlow(true)
    val online: StateFlow<Boolean> = _online
    private val _hasNet = MutableStateFlow(true)
    val hasNetwork: StateFlow<Boolean> = _hasNet   // bu cihazda internet var mı
    /**
     * Written under the Svc lock by reportProbe and the network callback; recompute reads it under
     * the same lock.
     */
    @Volatile private var srvDown = false
    private var probeFails = 0

    // Under the lock, so a probe's result computed from the old network state cannot land after a
    // callback's.
    @Synchronized private fun recompute() { _online.value = _hasNet.value && !srvDown }

    // Başarıda sayaç ve bayrak sıfırlanır; 2 ardışık başarısızlıkta sunucu kapalı sayılır.
    @Synchronized fun reportProbe(ok: Boolean) {
        // Example: fail, fail marks the server down; fail, ok, fail keeps it up, because ok resets
        // the count.
        if (ok) { probeFails = 0; srvDown = false }
        else if (++probeFails >= 2) srvDown = true
        recompute()
    }

    fun init(a: Application) {
        app = a
        prefs = Prefs(a)
        cookies = PersistentCookieJar(a)
        client = OkHttpClient.Builder()
            .cookieJar(cookies)
            .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        api = Api(client, prefs)
        store = DownloadStore(File(a.filesDir, "downloads_meta.json"))
        watchNetwork(a)
    }

    // Bu cihazda internet ne zaman var/yok.
    // Ağ gelince sunucu-kapalı bayrağı anında sıfırlanır.
    private fun watchNetwork(a: Application) {
        val cm = a.getSystemService(ConnectivityManager::class.java)
        _hasNet.value = checkNetwork(cm)
        recompute()
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Locks on Svc, the same monitor that the synchronized reportProbe uses, so this reset
            // cannot interleave with a probe update.
            override fun onAvailable(network: Network) { synchronized(Svc) { probeFails = 0; srvDown = false } ; _hasNet.value = true; recompute() }
            // Rechecks the active network instead of setting false, so hasNetwork stays true if
            // another network with internet is already active.
            override fun onLost(network: Network) { _hasNet.value = checkNetwork(cm); recompute() }
        })
    }

    private fun checkNetwork(cm: ConnectivityManager): Boolean {
        // No active network, or no capabilities for it, counts as no internet.
        val n = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(n) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
