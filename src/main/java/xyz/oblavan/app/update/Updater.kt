/*
 * Checks the installed version against the server's and, when they differ, downloads and installs
 * a new APK, publishing each step through the state flow for the UI. Polling or a one-off check
 * asks the server and moves None to Required; start then goes to NeedPermission, installs a cached
 * APK, or downloads. A download is checked against the installed package before it is passed to a
 * PackageInstaller session. The session's result comes back through installResult. State, the
 * cached APK file, the skipped version and the mandatory flag are shared in memory by all these
 * paths.
 */
package xyz.oblavan.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.AppVer
import xyz.oblavan.app.data.OfflineException

/** Kurulu sürümü sunucuyla karşılaştırır, APK'yı indirip kurar.
 *  Sürüm farklıysa baseUrl'deki /indir/android'den APK'yı önbelleğe indirir
 *  ve PackageInstaller oturumuyla kurar. */
object Updater {

    /**
     * SupervisorJob keeps one failed check or download from cancelling the scope's other
     * coroutines, and the IO dispatcher carries the blocking network and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only this object writes the state; the UI reads it through the read-only view below.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.None)
    val state: StateFlow<UpdateState> = _state

    private var polling: Job? = null
    /**
     * Set from outside; when false the polling loop keeps running but makes no server calls.
     */
    @Volatile var foreground = false

    /** İndirme/kurulum sürerken durum None'a çekilmesin. */
    private fun busy(): Boolean = _state.value is UpdateState.Downloading || _state.value is UpdateState.Installing

    /** Şu an kurulu sürüm, sunucu sürümüyle aynı normalizasyondan geçer
     *  (v2.1.3 ↔ 2.1.3 aynı sayılsın). Okunamazsa "v" döner. */
    fun installed(ctx: Context): String = norm(
        try {
            // The server is also given this normalized value, so a missing versionName still sends
            // a value in the same form.
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    )

    /** Baştaki/sondaki boşluk ve baştaki "v"/"V" önemsiz → hep aynı form. */
    private fun norm(v: String) = "v" + v.trim().removePrefix("v").removePrefix("V")

    /** Periyodik sürüm kontrolü: 10 sn bekler, sonra uygulama öndeyken 10 sn'de bir sunucuya sorar. */
    fun startPolling() {
        // A second call while the loop is alive returns here, so only one polling loop runs at a
        // time.
        if (polling?.isActive == true) return
        polling = scope.launch {
            delay(10_000)
            while (true) {
                if (foreground) checkNow()
                delay(10_000)
            }
        }
    }

    /** Anlık tek seferlik kontrol. */
    fun check() { scope.launch { checkNow() } }

    private suspend fun checkNow() {
        val v: AppVer? = try {
            // Any exception other than OfflineException is not caught here and ends the check.
            Svc.api.appVersion(installed(Svc.app))
        } catch (e: OfflineException) {
            // A failed probe returns before the state is touched, so an offer already on screen
            // stays.
            Svc.reportProbe(false); return
        }
        Svc.reportProbe(true)   // sunucuya ulaşıldı
        if (v == null) return
        val server = v.version
        // Read once, before any state change, so the decisions below use the same view of busy.
        val active = busy()   // indirme/kurulum sürerken dokunma
        // Kurulu ve sunucu sürümü farklıysa güncelleme var (yükseltme de geri alma da), eşitse yok.
        if (server.isNotBlank() && norm(server) != installed(Svc.app)) {
            val newver = norm(server)
            // The skipped version is honoured only for an optional update while nothing is
            // running, so a mandatory flag reopens the offer.
            if (!v.mandatory && newver == skipped && !active) return
            // Set before the state check, so the flag follows the server even when the state below
            // is left alone.
            mandatory = v.mandatory
            // Only None or Required is replaced; a Failed, NeedPermission, Downloading or
            // Installing state keeps its own version.
            if (_state.value is UpdateState.None || _state.value is UpdateState.Required)
                _state.value = UpdateState.Required(newver)
        } else if (!active) {
            // Güncelleme yok → bekleyen teklifi kaldır
            _state.value = UpdateState.None
        }
    }

    /** Süreci tetikle: izin yoksa NeedPermission'a geç; APK zaten indiyse kur, yoksa indir. */
    fun start(ctx: Context) {
        val s = _state.value
        // Only the three offer states can start the flow; from None, Downloading or Installing
        // this returns with no effect.
        val ver = when (s) {
            is UpdateState.Required -> s.version
            is UpdateState.Failed -> s.version
            is UpdateState.NeedPermission -> s.version
            else -> return
        }
        // The permission is checked before any download, so no file is fetched that could not be
        // installed.
        if (!canInstall(ctx)) { _state.value = UpdateState.NeedPermission(ver); return }
        // A non-empty APK from an earlier download of this version skips the network and goes
        // straight to installing, off the main thread.
        apk?.let { f -> if (f.exists() && f.length() > 0 && apkVer == ver) { scope.launch { install(ctx, f, ver) }; return } }
        // Any earlier download job is cancelled before a new one is launched.
        job?.cancel(); job = scope.launch { download(ctx, ver) }
    }

    /** Uygulamaya dönüldü: izin bekleniyor ve verildiyse kurulumu sürdür, değilse sürümü yokla. */
    fun resumed(ctx: Context) {
        // Coming back without the permission also runs check, which can clear the offer if the
        // server version now matches.
        if (_state.value is UpdateState.NeedPermission && canInstall(ctx)) start(ctx) else check()
    }

    /** "Bilinmeyen kaynaklar" izni verilmiş mi. */
    fun canInstall(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /** Sistemin "bilinmeyen kaynaklara izin" ekranını uygulama için açar. */
    fun openPermissionSettings(ctx: Context) {
        val i = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + ctx.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(i)
    }

    /** "Sonra" denilen sürüm; zorunlu değilse bir daha teklif edilmez (yalnız bellekte). */
    private var skipped: String? = null

    /** "Sonra": zorunlu değilse teklifi kapatır ve sürümü atlananlara yazar. */
    fun later() {
        // While the server marks the update mandatory, later does nothing and the offer stays.
        if (mandatory) return
        val v = when (val st = _state.value) { is UpdateState.Required -> st.version; is UpdateState.Failed -> st.version; is UpdateState.NeedPermission -> st.version; else -> return }
        // Clearing to None while remembering the version lets checkNow skip this version on later
        // polls.
        skipped = v; _state.value = UpdateState.None
    }

    /** Sunucunun bildirdiği zorunluluk bayrağı; true iken "Sonra" işlemez. */
    @Volatile var mandatory = true
        private set

    private var apk: File? = null
    /** The offered version that [apk] was downloaded for. */
    private var apkVer: String? = null
    private var job: Job? = null

    /**
     * Runs blocking I/O inside the coroutine started by start; every failure ends in Failed and
     * removes the file.
     */
    private fun download(ctx: Context, version: String) {
        _state.value = UpdateState.Downloading(version, 0, 0)
        val dir = File(ctx.cacheDir, "update").apply { mkdirs() }
        val file = File(dir, "oblavan.apk")
        try {
            // Removing the old file first means a partly written APK from an earlier attempt is
            // never reused.
            file.delete()
            val req = Request.Builder().url(Svc.prefs.baseUrl + "/indir/android")
                .header("Cache-Control", "no-cache").build()
            Svc.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    val msg = if (resp.code == 404) "Güncelleme dosyası sunucuda yok"
                        else "Sunucu hatası (${resp.code})"
                    throw IOException(msg)
                }
                val body = resp.body ?: throw IOException("Boş yanıt")
                val total = body.contentLength()
                var done = 0L; var lastT = 0L
                body.byteStream().use { input -> file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        val now = System.currentTimeMillis()
                        // Progress is published at most about once every 150 ms; a 64 KB buffer
                        // can fill many times within that span.
                        if (now - lastT > 150) { _state.value = UpdateState.Downloading(version, done, total); lastT = now }
                    }
                } }
                // contentLength is -1 when the server sends no length, so the completeness check
                // runs only when a length is known.
                if (total > 0 && done != total) throw IOException("İndirme yarım kaldı")
            }
            // Kör kurma yok: indirilen dosya bu uygulamanın geçerli bir APK'sı olmalı ve
            // sürüm kodu kurulu sürümden yeni olmalı.
            val info = ctx.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                ?: throw IOException("İndirilen dosya geçerli bir APK değil")
            // The APK must carry this app's package name, or it is rejected before any install
            // attempt.
            if (info.packageName != ctx.packageName) throw IOException("İndirilen APK bu uygulamaya ait değil")
            val cur = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // longVersionCode exists only from API 28; older devices read the int versionCode.
            val newCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                          else @Suppress("DEPRECATION") info.versionCode.toLong()
            val curCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cur.longVersionCode
                          else @Suppress("DEPRECATION") cur.versionCode.toLong()
            // An equal code is rejected too: for example, installed code 42 and a downloaded code
            // of 42 fail with the admin message.
            if (newCode <= curCode)
                throw IOException("Sunucudaki APK yeni sürüm değil (${info.versionName}). Yönetici oblavan.apk dosyasını güncellemeli.")
            // The file is remembered only after all checks pass, so start can reuse it after a
            // failed install.
            apk = file; apkVer = version; install(ctx, file, version)
        } catch (e: Exception) {
            // Clearing both the file and the reference makes the next start download again.
            file.delete(); apk = null
            // Only IOException messages reach the user; any other exception shows the generic
            // connection text.
            _state.value = UpdateState.Failed(version, (e as? IOException)?.message ?: "İndirilemedi, bağlantını kontrol et")
        }
    }

    /** İndirilen APK'yı PackageInstaller oturumuyla kur; sonuç InstallReceiver'a gelir. */
    private fun install(ctx: Context, file: File, version: String) {
        _state.value = UpdateState.Installing(version)
        var sessionId = -1
        try {
            val installer = ctx.packageManager.packageInstaller
            // MODE_FULL_INSTALL replaces the whole package, and setSize tells the installer how
            // much space the write needs.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply { setSize(file.length()) }
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                file.inputStream().use { input ->
                    session.openWrite("oblavan.apk", 0, file.length()).use { out ->
                        input.copyTo(out); session.fsync(out)
                    }
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // From Android 12 a PendingIntent must state its mutability, and the installer
                    // adds status extras to this intent, so it is mutable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // Using the session id as the request code gives each session its own
                // PendingIntent, so FLAG_UPDATE_CURRENT cannot mix two sessions.
                val pi = PendingIntent.getBroadcast(
                    ctx, sessionId,
                    // setPackage → broadcast'i yalnızca kendi uygulamamız alsın.
                    Intent(ctx, InstallReceiver::class.java).setAction("xyz.oblavan.app.INSTALL_RESULT")
                        .setPackage(ctx.packageName),
                    flags
                )
                session.commit(pi.intentSender)
            }
        } catch (e: Exception) {
            // A session that could not be written or committed is abandoned with its staged data.
            if (sessionId != -1) try { ctx.packageManager.packageInstaller.abandonSession(sessionId) } catch (_: Exception) {}
            _state.value = UpdateState.Failed(version, "Kurulum başlatılamadı: ${e.message ?: "bilinmeyen hata"}")
        }
    }

    /** InstallReceiver'dan gelen kurulum sonucu. */
    internal fun installResult(status: Int, msg: String?) {
        // When the state is neither Installing nor Required, the version falls back to an empty
        // string.
        val ver = (_state.value as? UpdateState.Installing)?.version
            ?: (_state.value as? UpdateState.Required)?.version ?: ""
        when (status) {
            // On success the state stays Installing.
            PackageInstaller.STATUS_SUCCESS -> Unit
            PackageInstaller.STATUS_FAILURE_ABORTED -> _state.value = UpdateState.Failed(
                ver, "Kurulum iptal edildi. Devam etmek için tekrar dene.")
            else -> _state.value = UpdateState.Failed(
                ver, "Kurulum başarısız" + if (!msg.isNullOrBlank()) ": $msg" else "")
        }
    }
}
