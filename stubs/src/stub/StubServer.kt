/*
 * Stands in for the app's server (stub for tests and local runs, not the real backend).
 * A small working replacement of the Oblavan HTTP server on the JDK's HttpServer, bound to
 * 127.0.0.1 only: session login with a host-only cookie, profiles, catalog, titles, sources and
 * subtitles, per-profile state, notifications, collections, landing texts, app version and APK,
 * the /img proxy, media files with Range, and watch-together rooms (Rooms.kt).
 * Run: main() below, port from -Dstub.port or STUB_PORT (default 8099).
 */
package stub

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

private val random = SecureRandom()
private const val ALNUM = "abcdefghijklmnopqrstuvwxyz0123456789"

/** Random lowercase letters and digits. */
fun token(n: Int): String = String(CharArray(n) { ALNUM[random.nextInt(ALNUM.length)] })

class StubServer(val dataDir: File = File("stubs/data")) {
    /** Version offered by /api/app/version; null echoes the `cur` asked about (no update). */
    @Volatile var appVersion: String? = null
    @Volatile var appMandatory: Boolean = false
    /** Served at /indir/android; 404 when null or missing. */
    @Volatile var apkFile: File? = null

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var port = 0
    val baseUrl: String get() = "http://127.0.0.1:$port"

    internal lateinit var data: Data
    private val sessions = ConcurrentHashMap<String, Int>()                   // sid -> account id
    private val states = ConcurrentHashMap<String, LinkedHashMap<String, String>>() // "acc:profile"
    private val readNotifs = ConcurrentHashMap<Int, MutableSet<Int>>()         // account -> ids read
    private val rooms = Rooms(this)

    private class Route(val method: String, val pattern: List<String>, val auth: Boolean,
                        val run: (Req, List<String>) -> Unit)

    private val routes = mutableListOf<Route>()
    private fun route(method: String, pattern: String, auth: Boolean = true, run: (Req, List<String>) -> Unit) {
        routes += Route(method, pattern.split('/').filter { it.isNotEmpty() }, auth, run)
    }

    init {
        route("POST", "auth/login", false) { r, _ -> login(r) }
        route("POST", "auth/logout", false) { r, _ -> logout(r) }
        route("GET", "auth/me", false) { r, _ -> me(r) }
        route("GET", "app/version", false) { r, _ -> version(r) }
        route("GET", "landing", false) { r, _ -> r.ok(data.landing) }
        route("GET", "profiles") { r, _ ->
            r.ok(JSONObject().put("profiles", JSONArray(r.account!!.profiles.map { it.json() })))
        }
        route("GET", "catalog") { r, _ -> r.ok(JSONArray(data.titles)) }
        route("GET", "collections") { r, _ -> r.ok(JSONObject().put("collections", data.collections)) }
        route("GET", "titles/*") { r, a -> r.ok(titleOr404(a[0])) }
        route("GET", "titles/*/sources") { r, a -> sources(r, a[0]) }
        route("GET", "state") { r, _ -> r.ok(JSONObject().put("state", stateJson(r))) }
        route("PUT", "state") { r, _ -> putState(r) }
        route("GET", "notifications") { r, _ -> notifications(r) }
        route("POST", "notifications/read") { r, _ -> markRead(r) }
        route("POST", "rooms") { r, _ -> rooms.create(r, r.account!!, profileOf(r)) }
        route("GET", "rooms/mine") { r, _ -> rooms.mine(r, r.account!!, profileOf(r)) }
        route("GET", "rooms/*") { r, a -> rooms.info(r, a[0]) }
        route("GET", "rooms/*/events") { r, a -> rooms.events(r, r.account!!, a[0]) }
        route("GET", "rooms/*/poll") { r, a -> rooms.poll(r, r.account!!, a[0]) }
        route("POST", "rooms/*/*") { r, a -> rooms.command(r, r.account!!, a[0], a[1]) }
    }

    /** Binds 127.0.0.1:[port] (0 = any free port) and returns the bound port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        check(server == null) { "already started" }
        data = Data(dataDir)
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 0)
        // One thread per exchange, so each SSE stream can block on its own thread.
        val p = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex -> dispatch(Req(ex)) }
        s.start()
        server = s; pool = p
        this.port = s.address.port
        return this.port
    }

    @Synchronized
    fun stop() {
        rooms.shutdown()
        server?.stop(0)
        pool?.shutdownNow()
        server = null; pool = null
    }

    // ---- dispatch ----

    private fun dispatch(r: Req) {
        try {
            val p = r.path
            when {
                p == "/api" || p.startsWith("/api/") -> api(r)
                r.method != "GET" && r.method != "HEAD" -> fail(405, "İzin verilmeyen yöntem", "method_not_allowed")
                p.startsWith("/media/") -> media(r, p.removePrefix("/media/"))
                p.startsWith("/img/") -> img(r)
                p == "/indir/android" -> apk(r)
                else -> notFound("Sayfa bulunamadı")
            }
        } catch (e: HttpError) {
            if (!r.sent) r.json(e.status, errorJson(e.error, e.code))
        } catch (e: IOException) {
            // The client went away mid-reply.
        } catch (e: InterruptedException) {
            // Server stopping.
        } catch (e: Exception) {
            System.err.println("stub: ${r.method} ${r.path}: $e")
            if (!r.sent) r.json(500, errorJson("Sunucu hatası", "internal"))
        } finally {
            r.ex.close()
        }
    }

    private fun api(r: Req) {
        val seg = r.path.removePrefix("/api").split('/').filter { it.isNotEmpty() }
        val matches = routes.filter { rt ->
            rt.pattern.size == seg.size && rt.pattern.indices.all { rt.pattern[it] == "*" || rt.pattern[it] == seg[it] }
        }
        if (matches.isEmpty()) notFound()
        // Literal segments win over wildcards, e.g. rooms/mine over rooms/{code}.
        val rt = matches.filter { it.method == r.method }.maxByOrNull { rt -> rt.pattern.count { it != "*" } }
            ?: fail(405, "İzin verilmeyen yöntem", "method_not_allowed")
        if (rt.auth) {
            r.account = sessionAccount(r) ?: fail(401, "Oturum açman gerekiyor", "unauthorized")
        }
        val args = rt.pattern.indices.filter { rt.pattern[it] == "*" }.map { seg[it] }
        rt.run(r, args)
    }

    private fun sessionAccount(r: Req): Account? =
        r.cookies["sid"]?.let { sessions[it] }?.let { data.account(it) }

    /** The X-Profile-Id profile of the session's account; 0 when absent, 403 when not its own. */
    internal fun profileOf(r: Req): Profile? {
        val id = r.header("X-Profile-Id")?.trim()?.toIntOrNull() ?: 0
        if (id <= 0) return null
        return r.account!!.profile(id) ?: fail(403, "Profil bu hesaba ait değil", "bad_profile")
    }

    // ---- auth ----

    private fun login(r: Req) {
        val user = r.body.optString("username").trim()
        val pass = r.body.optString("password")
        if (user.isEmpty() || pass.isEmpty()) fail(400, "E-posta ve şifre gerekli", "missing_fields")
        val acc = data.findLogin(user)
        if (acc == null || acc.password != pass) fail(401, "E-posta veya şifre hatalı", "invalid_credentials")
        val sid = token(32)
        sessions[sid] = acc.id
        // Host-only, not Secure: the client talks plain http to the stub.
        r.ex.responseHeaders.add("Set-Cookie", "sid=$sid; Path=/; HttpOnly; Max-Age=2592000")
        r.ok(JSONObject().put("ok", true).put("user", acc.json()))
    }

    private fun logout(r: Req) {
        r.cookies["sid"]?.let { sessions.remove(it) }
        r.ex.responseHeaders.add("Set-Cookie", "sid=; Path=/; HttpOnly; Max-Age=0")
        r.ok()
    }

    private fun me(r: Req) {
        val acc = sessionAccount(r)
        val active = acc?.let { a -> r.header("X-Profile-Id")?.trim()?.toIntOrNull()?.let { a.profile(it) } }
        r.ok(JSONObject().put("user", acc?.json(active) ?: JSONObject.NULL)
            .put("registrationOpen", data.registrationOpen))
    }

    private fun version(r: Req) {
        val cur = r.query["cur"].orEmpty()
        val apk = apkFile?.takeIf { it.isFile }
        r.ok(JSONObject().put("version", appVersion ?: cur).put("mandatory", appMandatory)
            .put("size", apk?.length() ?: 0L))
    }

    // ---- titles and sources ----

    private fun titleOr404(id: String): JSONObject =
        id.toIntOrNull()?.let { data.title(it) } ?: notFound("İçerik bulunamadı")

    private fun sources(r: Req, id: String) {
        val t = titleOr404(id)
        if (!r.account!!.approved)
            fail(403, "İzlemek için üyeliğinin onaylanmış olması gerekir", "subscription_required")
        val eps = data.episodes(t)
        val epParam = r.query["episode"]?.takeIf { it.isNotBlank() }
        val ep: Ep? = when {
            epParam != null -> {
                val eid = epParam.toIntOrNull() ?: fail(400, "Bölüm numarası geçersiz", "bad_episode")
                eps.firstOrNull { it.id == eid } ?: notFound("Bölüm bulunamadı")
            }
            // A series asked without an episode answers for its first playable one.
            eps.isNotEmpty() -> eps.firstOrNull { it.playable } ?: fail(404, "Bu içerik henüz izlenemiyor", "not_playable")
            else -> null
        }
        if (!t.optBoolean("playable") || (ep != null && !ep.playable))
            fail(404, "Bu içerik henüz izlenemiyor", "not_playable")
        // Absolute URLs name the host the client used, so they stay reachable from where it is.
        val base = "http://" + (r.header("Host") ?: "127.0.0.1:$port")
        fun url(u: String) = u.replace("{base}", base)
        val idBase = (ep?.id ?: t.optInt("id")) * 10
        val marks = ep?.json
        val srcs = data.sources(t).mapIndexed { i, s ->
            JSONObject().put("id", idBase + i + 1).put("label", s.optString("label"))
                .put("url", url(s.optString("url"))).put("kind", s.optString("kind"))
                .put("audio_url", "")
                .put("intro_start", marks?.opt("intro_start") ?: JSONObject.NULL)
                .put("intro_end", marks?.opt("intro_end") ?: JSONObject.NULL)
                .put("credits_start", marks?.opt("credits_start") ?: JSONObject.NULL)
        }
        val subs = data.subtitleTemplates.mapIndexed { i, s ->
            JSONObject().put("id", idBase + i + 1).put("label", s.optString("label"))
                .put("lang", s.optString("lang")).put("url", url(s.optString("url")))
        }
        r.ok(JSONObject().put("sources", JSONArray(srcs)).put("subtitles", JSONArray(subs)))
    }

    // ---- state ----

    private fun stateMap(r: Req): LinkedHashMap<String, String> =
        states.computeIfAbsent("${r.account!!.id}:${profileOf(r)?.id ?: 0}") { LinkedHashMap() }

    private fun stateJson(r: Req): JSONObject {
        val m = stateMap(r)
        return synchronized(m) { JSONObject().also { o -> m.forEach { (k, v) -> o.put(k, v) } } }
    }

    /** Merges by key: only the keys sent change; a JSON null removes a key. */
    private fun putState(r: Req) {
        val set = r.body.optJSONObject("set") ?: fail(400, "\"set\" nesnesi gerekli", "bad_request")
        val m = stateMap(r)
        synchronized(m) {
            for (k in set.keys()) {
                val v = set.opt(k)
                if (v == null || v == JSONObject.NULL) m.remove(k)
                // progress: the sent entries merge into the stored object, the newer replacing the older
                else if (k == "aniwatch_time_tracker" && m[k] != null) m[k] = mergeTracker(m[k]!!, v.toString())
                else m[k] = v as? String ?: v.toString()
            }
        }
        r.ok(JSONObject().put("ok", true).put("state", stateJson(r)))
    }

    private fun mergeTracker(old: String, sent: String): String {
        val into = runCatching { JSONObject(old) }.getOrElse { JSONObject() }
        val add = JSONObject(sent)
        for (id in add.keys()) {
            val e = add.getJSONObject(id)
            if (e.optLong("t") >= (into.optJSONObject(id)?.optLong("t") ?: Long.MIN_VALUE)) into.put(id, e)
        }
        return into.toString()
    }

    // ---- notifications ----

    private fun readSet(acc: Account): MutableSet<Int> =
        readNotifs.computeIfAbsent(acc.id) { ConcurrentHashMap.newKeySet() }

    private fun isRead(n: JSONObject, read: Set<Int>) = n.optBoolean("read") || n.optInt("id") in read

    private fun unread(acc: Account): Int = readSet(acc).let { read -> data.notifications.count { !isRead(it, read) } }

    private fun notifications(r: Req) {
        val acc = r.account!!
        val limit = (r.query["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val read = readSet(acc)
        val items = data.notifications.take(limit).map { n ->
            JSONObject(n.toString()).put("read", isRead(n, read))
        }
        r.ok(JSONObject().put("unread", unread(acc)).put("items", JSONArray(items)))
    }

    private fun markRead(r: Req) {
        val acc = r.account!!
        val read = readSet(acc)
        val known = data.notifications.map { it.optInt("id") }.toSet()
        if (r.body.optBoolean("all")) read.addAll(known)
        else {
            val ids = r.body.optJSONArray("ids") ?: fail(400, "\"all\" ya da \"ids\" gerekli", "bad_request")
            for (i in 0 until ids.length()) ids.optInt(i).takeIf { it in known }?.let { read.add(it) }
        }
        r.ok(JSONObject().put("ok", true).put("unread", unread(acc)))
    }

    // ---- files ----

    private fun media(r: Req, rel: String) {
        if (rel.isEmpty() || ".." in rel || '%' in rel || '\\' in rel) notFound()
        val root = File(dataDir, "media").canonicalFile
        val f = File(root, rel).canonicalFile
        if (!f.isFile || !f.path.startsWith(root.path + File.separator)) notFound()
        r.file(f, contentType(f.name))
    }

    /** GET /img/{w}/{b64}.webp: serves the image the encoded URL names, if it is one of ours. */
    private fun img(r: Req) {
        val seg = r.path.split('/').filter { it.isNotEmpty() }
        if (seg.size != 3 || seg[1].toIntOrNull()?.let { it in 1..4096 } != true || !seg[2].endsWith(".webp")) notFound()
        val url = try {
            String(Base64.getUrlDecoder().decode(seg[2].removeSuffix(".webp")), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) { notFound() }
        val uri = try { URI(url) } catch (e: Exception) { notFound() }
        val path = uri.path.orEmpty()
        if (uri.scheme?.lowercase() !in setOf("http", "https") || !path.startsWith("/media/img/")) notFound("Görsel bulunamadı")
        media(r, path.removePrefix("/media/"))
    }

    private fun apk(r: Req) {
        val f = apkFile?.takeIf { it.isFile } ?: notFound("Güncelleme dosyası yok")
        r.ex.responseHeaders.set("Cache-Control", "no-cache")
        r.file(f, contentType("x.apk"))
    }
}

/** Starts the stub on 127.0.0.1 and blocks forever. */
fun main(args: Array<String>) {
    fun setting(prop: String, env: String): String? =
        (System.getProperty(prop) ?: System.getenv(env))?.takeIf { it.isNotBlank() }
    val port = (setting("stub.port", "STUB_PORT") ?: args.firstOrNull() ?: "8099").toInt()
    val s = StubServer(File(setting("stub.data", "STUB_DATA") ?: "stubs/data"))
    s.appVersion = setting("stub.appVersion", "STUB_APP_VERSION")
    s.appMandatory = setting("stub.mandatory", "STUB_MANDATORY") == "true"
    s.apkFile = setting("stub.apk", "STUB_APK")?.let { File(it) }
    s.start(port)
    println("Oblavan stub server on ${s.baseUrl} (data ${s.dataDir.absoluteFile})")
    CountDownLatch(1).await()
}
