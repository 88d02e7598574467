/*
 * Wraps the server's JSON HTTP API for suspend callers. Every call goes through raw, which runs on
 * the IO dispatcher and adds the active profile header. It turns network failures into
 * OfflineException and non-2xx replies into ApiException, otherwise returning the body text. The
 * public methods map that text into model objects with org.json and tolerate missing fields.
 * catalog also stores its last successful reply in Prefs for cachedCatalog, and img and absolute
 * point media URLs at the configured host.
 */
package xyz.oblavan.app.data

import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base URL, profile id and catalog cache are read from prefs on each call, so changes apply to the
 * next request.
 */
class Api(private val client: OkHttpClient, private val prefs: Prefs) {

    private val json = "application/json; charset=utf-8".toMediaType()

    private suspend fun raw(
        method: String,
        path: String,
        body: JSONObject? = null,
        extra: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        // The path must start with a slash and carry any query string, e.g.
        // "/notifications?limit=30" gives baseUrl + "/api/notifications?limit=30".
        val b = Request.Builder()
            .url(prefs.baseUrl + "/api" + path)
            .header("Accept", "application/json")
        extra.forEach { (k, v) -> b.header(k, v) }
        // A profile id of zero or less means no profile is selected, so the header is left out.
        if (prefs.profileId > 0) b.header("X-Profile-Id", prefs.profileId.toString())
        // Non-GET requests always carry a JSON body; with none given, "{}" is sent, which bodyless
        // POSTs like logout rely on.
        if (method == "GET") b.get() else b.method(method, (body ?: JSONObject()).toString().toRequestBody(json))
        // Only transport failures become OfflineException; HTTP error statuses are handled after
        // the response arrives.
        val resp = try { client.newCall(b.build()).execute() }
            catch (e: IOException) { throw OfflineException() }
        resp.use {
            // The body is read before the status check because the error path needs it for the
            // server message.
            val txt = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // The default message holds the status code, e.g. a 403 yields "Hata (403)" with
                // an empty code.
                var msg = "Hata (${it.code})"; var code = ""
                // A JSON error body overrides the defaults with its "error" and "code" fields; a
                // non-JSON body leaves them unchanged.
                try { val o = JSONObject(txt); msg = o.optString("error", msg); code = o.optString("code", "") } catch (_: Exception) {}
                throw ApiException(it.code, msg, code)
            }
            txt
        }
    }

    // ---- auth ----
    suspend fun login(username: String, password: String) {
        raw("POST", "/auth/login", JSONObject().put("username", username).put("password", password))
    }

    suspend fun logout() { raw("POST", "/auth/logout") }

    /**
     * True only when "user" is present and not JSON null; errors propagate as exceptions rather
     * than false.
     */
    suspend fun sessionActive(): Boolean =
        JSONObject(raw("GET", "/auth/me")).let { j -> !j.isNull("user") && j.has("user") }

    suspend fun appVersion(cur: String): AppVer? {
        // Ağ yoksa OfflineException yukarı gider; diğer hatalarda sürüm
        // bilgisi yok sayılır (null).
        return try {
            val j = JSONObject(raw("GET", "/app/version?cur=" + URLEncoder.encode(cur, "UTF-8")))
            AppVer(j.optString("version", ""), j.optBoolean("mandatory", false), j.optLong("size", 0))
        } catch (e: OfflineException) { throw e } catch (e: Exception) { null }
    }

    /**
     * Any failure, including being offline or a reply without "landing", yields null.
     */
    suspend fun landing(): Landing? = try {
        val l = JSONObject(raw("GET", "/landing")).optJSONObject("landing") ?: return null
        Landing(l.str("headline"), l.str("subline"), l.str("slogan"), l.str("videoUrl"))
    } catch (e: Exception) { null }

    /**
     * Uses the same endpoint as me; a missing flag or any error counts as open.
     */
    suspend fun registrationOpen(): Boolean = try {
        JSONObject(raw("GET", "/auth/me")).optBoolean("registrationOpen", true)
    } catch (e: Exception) { true }

    // ---- me ----
    suspend fun me(): Me? {
        val j = JSONObject(raw("GET", "/auth/me"))
        // A reply with no "user" object returns null instead of throwing.
        val u = j.optJSONObject("user") ?: return null
        return Me(u.str("username"), u.str("email"), u.str("role"), u.optBoolean("approved"), u.optBoolean("watchParty"))
    }

    suspend fun getState(): Map<String, String> {
        val st = JSONObject(raw("GET", "/state")).optJSONObject("state") ?: return emptyMap()
        val m = HashMap<String, String>()
        // Values are stored through optString, so numbers or booleans in the state come back as
        // text.
        val keys = st.keys(); while (keys.hasNext()) { val k = keys.next(); m[k] = st.optString(k, "") }
        return m
    }

    suspend fun putState(set: Map<String, String>) {
        val o = JSONObject(); set.forEach { (k, v) -> o.put(k, v) }
        raw("PUT", "/state", JSONObject().put("set", o))
    }

    suspend fun notifications(): Pair<Int, List<Notif>> {
        val data = JSONObject(raw("GET", "/notifications?limit=30"))
        val arr = data.optJSONArray("items") ?: JSONArray()
        // Entries that are not JSON objects are skipped, so the list can be shorter than the
        // array.
        val items = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { n -> Notif(n.optInt("id"), n.str("kind"), n.str("title"), n.str("body"), n.str("link"), n.str("image"), n.optLong("at"), n.optBoolean("read")) }
        }
        // The unread count comes from the server field, defaulting to 0, and does not depend on
        // how many items came back.
        return Pair(data.optInt("unread", 0), items)
    }

    suspend fun markAllRead() { raw("POST", "/notifications/read", JSONObject().put("all", true)) }
    suspend fun markRead(id: Int) { raw("POST", "/notifications/read", JSONObject().put("ids", JSONArray().put(id))) }

    // ---- profiles ----
    suspend fun profiles(): List<Profile> {
        val arr = JSONObject(raw("GET", "/profiles")).optJSONArray("profiles") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { p -> Profile(p.optInt("id"), p.str("name"), p.str("avatar"), p.optBoolean("isKid")) }
        }
    }

    // ---- catalog ----
    suspend fun catalog(): List<Title> {
        // Son başarıyla çekilen kataloğu diske sakla; cachedCatalog bunu okur.
        val raw = raw("GET", "/catalog")
        // raw throws on failure, so the cache is overwritten only after a successful fetch.
        prefs.catalogCache = raw
        return parseCatalog(raw)
    }

    /** Diskteki son kataloğu okur. Yoksa boş.
     *  Bozuk önbellek değeri yutulur → boş. */
    fun cachedCatalog(): List<Title> =
        prefs.catalogCache?.let { runCatching { parseCatalog(it) }.getOrNull() } ?: emptyList()

    private fun parseCatalog(txt: String): List<Title> {
        // The catalog reply is a top-level array rather than an object envelope; text that is not
        // an array throws here.
        val arr = JSONArray(txt)
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { parseTitle(it) } }
    }

    suspend fun collections(): List<Seri> {
        val arr = JSONObject(raw("GET", "/collections")).optJSONArray("collections") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { s ->
                val items = s.optJSONArray("items")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
                Seri(s.optInt("id"), s.str("name"), s.str("slug"), s.str("desc"), s.str("poster"), s.str("banner"), items)
            }
        }
    }

    suspend fun detail(id: Int): TitleDetail = parseDetail(JSONObject(raw("GET", "/titles/$id")))

    // ---- sources / subtitles ----
    suspend fun sources(titleId: Int, episodeId: Int?): List<Source> = sourcesFull(titleId, episodeId).first

    /** Kaynaklar + altyazılar ({sources,subtitles} zarfından). */
    suspend fun sourcesFull(titleId: Int, episodeId: Int?): Pair<List<Source>, List<SubTrack>> {
        // For example, titleId 5 with episodeId 7 requests "/titles/5/sources?episode=7", while a
        // null episode asks for the title's own sources.
        val q = if (episodeId != null) "?episode=$episodeId" else ""
        val j = JSONObject(raw("GET", "/titles/$titleId/sources$q"))
        val arr = j.optJSONArray("sources") ?: JSONArray()
        val sources = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                Source(o.optInt("id"), o.str("label"), o.str("url"), o.str("kind"), o.str("audio_url"),
                    o.dbl("intro_start"), o.dbl("intro_end"), o.dbl("credits_start"))
            }
        }
        val sarr = j.optJSONArray("subtitles") ?: JSONArray()
        val subs = (0 until sarr.length()).mapNotNull { i ->
            sarr.optJSONObject(i)?.let { t -> SubTrack(t.optInt("id"), t.str("label"), t.str("lang"), t.str("url")) }
        }
        return Pair(sources, subs)
    }

    // ---- rooms ----
    suspend fun roomInfo(code: String) = JSONObject(raw("GET", "/rooms/$code"))

    suspend fun roomMine(): String? {
        val r = JSONObject(raw("GET", "/rooms/mine")).optJSONObject("room") ?: return null
        // A blank code is treated the same as no room.
        return r.str("code").ifBlank { null }
    }

    suspend fun roomCreate(titleId: Int, season: Int, episode: Int, control: String): String {
        val body = JSONObject().put("titleId", titleId).put("control", control)
        // Season and episode are sent only when one is positive, so 0 and 0 creates a room for the
        // title alone.
        if (season > 0 || episode > 0) body.put("season", season).put("episode", episode)
        val j = JSONObject(raw("POST", "/rooms", body))
        return j.optJSONObject("room")?.let { it.str("code") } ?: ""
    }

    suspend fun roomPost(code: String, path: String, body: JSONObject, client: String) {
        // X-Room-Client is sent with the caller's client value, as roomPoll also does.
        raw("POST", "/rooms/$code/$path", body, mapOf("X-Room-Client" to client))
    }

    suspend fun roomPoll(code: String, client: String): JSONObject =
        JSONObject(raw("GET", "/rooms/$code/poll", null, mapOf("X-Room-Client" to client)))

    // ---- media url helpers ----
    /** Uzak görselleri sunucunun /img proxy'si üzerinden, verilen genişlikte webp olarak ister. */
    fun img(url: String, w: Int = 480): String {
        // Blank gives "", a leading-slash path gets the base prefix, and a non-http value is
        // returned unchanged.
        if (url.isBlank()) return ""
        val base = prefs.baseUrl
        if (url.startsWith("/")) return base + url                                  // yerel rota
        if (!url.startsWith("http", true)) return url
        // SVG proxy'ye sokulmaz, olduğu gibi verilir.
        val path = url.substringBefore('?')                                        // sorguyu at
        if (path.endsWith(".svg", true)) return url
        if (url.startsWith("$base/")) return url                                   // zaten yerel
        // The whole URL, including its query, is encoded as URL-safe Base64 with no padding or
        // line breaks, so it fits in one path segment. With the default width the result is
        // baseUrl + "/img/480/" + encoded + ".webp".
        val enc = Base64.encodeToString(url.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return "$base/img/$w/$enc.webp"
    }
    /**
     * Only leading-slash paths get the base URL; every other value is returned unchanged.
     */
    fun absolute(url: String): String = if (url.startsWith("/")) prefs.baseUrl + url else url
}
