/*
 * Keeps a live room's state for a Compose UI by reading a server-sent event stream and a
 * two-second poll in parallel on one IO scope. Both paths parse JSON into RInfo, RMember, RChat
 * and RState and write the same observable fields. Each init, state and poll reply refreshes the
 * server clock offset so that expected() can extrapolate the playback position. Call start() once;
 * post() does nothing until an init event sets you. stop() cancels the scope for good, so the
 * instance is single-use.
 */
package xyz.oblavan.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import xyz.oblavan.app.Svc

/** Canlı oda istemcisi: SSE'yi (rooms/:code/events) dinler, durumu compose
 *  state'ine yazar; sunucu saat farkını ve yoklama döngüsünü yönetir. */
class RoomClient(val code: String) {
    var info: RInfo? by mutableStateOf(null)
    var members: List<RMember> by mutableStateOf(emptyList())
    val chat: SnapshotStateList<RChat> = mutableStateListOf<RChat>()
    var state: RState? by mutableStateOf(null)
    var you by mutableStateOf("")
    var isHost by mutableStateOf(false)
    /** SSE ile gelen, "by" alanı dolu son play/pause/seek komutu. */
    @Volatile var pendingCmd: RState? = null
    var ended by mutableStateOf<String?>(null)
    /**
     * Before room info arrives, only the host flag counts; afterwards, anyone may control when the
     * room's control mode is "all".
     */
    val canControl get() = isHost || info?.control == "all"
    /** This client's index in members (the moderation target index), or -1. */
    val myIndex get() = members.indexOfFirst { it.id == you }

    /**
     * Holds every chat id ever added, even after trimming drops that message from chat, so re-sent
     * older messages stay suppressed.
     */
    private val seen = HashSet<String>()
    /**
     * For example, if the server says now is 1000500 and the local clock reads 1000000, the offset
     * is 500. No latency correction is applied.
     */
    @Volatile private var offset = 0L // serverNow = epoch + offset
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the current stream call so that stop() can abort a read that blocks an IO thread.
     */
    @Volatile private var call: Call? = null
    @Volatile private var started = false

    /** Şu an olması gereken oynatma süresi. */
    fun expected(st: RState): Double {
        // A paused or held state returns its frozen position unchanged.
        if (!st.playing || st.hold) return st.t
        // at is in server milliseconds and t is in seconds. For example, t=10 with at 5000 ms ago
        // gives 15.0.
        val elapsed = (serverNow() - st.at) / 1000.0
        return st.t + elapsed
    }

    fun serverNow() = System.currentTimeMillis() + offset

    fun start() {
        // Guards against launching duplicate stream and poll loops.
        if (started) return
        started = true
        scope.launch { sseLoop() }
        // SSE'ye ek olarak durumu yoklamayla da besle.
        scope.launch { pollLoop() }
    }

    fun stop() {
        started = false
        val wasHost = isHost
        val me = you
        // Cancelling the scope alone does not interrupt a blocking socket read, so the call is
        // cancelled first.
        try { call?.cancel() } catch (_: Exception) {}
        scope.cancel()
        // Host ayrılıyorsa odayı kapat.
        if (wasHost && me.isNotBlank() && ended == null) {
            // Runs outside the just-cancelled scope and uses the values captured above.
            GlobalScope.launch(Dispatchers.IO) {
                try { Svc.api.roomPost(code, "close", JSONObject(), me) } catch (_: Exception) {}
            }
        }
    }

    /** Oda komutu gönder. */
    suspend fun send(path: String, body: JSONObject = JSONObject()) {
        // Failures from roomPost propagate to the caller, whereas post() swallows them.
        Svc.api.roomPost(code, path, body, you)
    }

    fun post(path: String, body: JSONObject = JSONObject()) {
        if (you.isBlank()) return // init gelmeden gönderilmez
        scope.launch { try { send(path, body) } catch (_: Exception) {} }
    }

    /** Bölüm değiştir: sezon ve bölüm numarası (RState.s/e gibi). */
    fun hostChangeEpisode(season: Int, episode: Int) =
        post("episode", JSONObject().put("season", season).put("episode", episode))

    private suspend fun sseLoop() {
        // A read timeout of zero keeps an idle event stream open indefinitely.
        val client = Svc.client.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS).build()
        while (scope.isActive && ended == null) {
            try {
                // p = profil id'si
                val url = "${Svc.prefs.baseUrl}/api/rooms/$code/events" +
                    "?p=${Svc.prefs.profileId}"
                val req = Request.Builder().url(url)
                    .header("Accept", "text/event-stream")
                    .header("Cache-Control", "no-cache").build()
                val c = client.newCall(req); call = c
                c.execute().use { resp ->
                    if (resp.code == 404) { ended = "Oda bulunamadı ya da kapatıldı."; return }
                    // Any other failing status falls through to the reconnect delay.
                    if (!resp.isSuccessful) return@use
                    val src = resp.body?.source() ?: return@use
                    // Event and data lines accumulate until a blank line dispatches the frame.
                    // Multiple data lines are concatenated without separators.
                    var ev = ""; val data = StringBuilder()
                    while (scope.isActive && !src.exhausted()) {
                        val line = src.readUtf8Line() ?: break
                        when {
                            line.isEmpty() -> {
                                // Frames with no event name are dropped.
                                if (ev.isNotEmpty()) handle(ev, data.toString())
                                ev = ""; data.setLength(0)
                            }
                            line.startsWith("event:") -> ev = line.substring(6).trim()
                            line.startsWith("data:") -> data.append(line.substring(5).trim())
                        }
                    }
                }
            } catch (_: Exception) {
                // bağlantı koptu → aşağıda bekle, döngü tekrar bağlansın
            }
            if (scope.isActive && ended == null) delay(2500) // yeniden bağlan
        }
    }

    /** Durumu düzenli yoklamayla da besle. */
    private suspend fun pollLoop() {
        // Counts consecutive 403 replies. Any successful poll resets it.
        var forbidden = 0
        while (scope.isActive && ended == null) {
            // The delay comes first, so a blank you still waits two seconds before the next check.
            delay(2000)
            try {
                val me = you
                if (me.isBlank()) continue // init gelene dek yoklama yapma
                val d = Svc.api.roomPoll(code, me)
                forbidden = 0
                d.optJSONObject("state")?.let {
                    offset = it.optLong("now") - System.currentTimeMillis()
                    // A poll never sets pendingCmd.
                    applyState(it, false) // yoklama komut olarak işaretlenmez
                }
                d.optJSONObject("room")?.let { info = parseInfo(it) }
                d.optJSONArray("members")?.let { members = parseMembers(it) }
                d.optJSONArray("chat")?.let { a ->
                    for (i in 0 until a.length())
                        // addChat deduplicates by id, so chat seen through both the stream and the
                        // poll appears once.
                        a.optJSONObject(i)?.let { addChat(it) }
                }
            } catch (e: ApiException) {
                // 404: oda kapalı; art arda iki 403: artık odada değiliz → çık
                if (e.status == 404) ended = "Oda kapandı."
                else if (e.status == 403 && ++forbidden >= 2)
                    ended = "Bu odada artık değilsin."
            } catch (_: Exception) { /* ağ olabilir, susturulmuş istisna:
                pollLoop çökerse durum takılır */ }
        }
    }

    private fun handle(ev: String, raw: String) {
        // Unparseable data becomes an empty object, so events such as kicked still take effect.
        val d = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
        when (ev) {
            "init" -> {
                // A missing you object leaves you blank, which keeps post() and polling idle.
                you = d.optJSONObject("you")?.optString("id") ?: ""
                isHost = d.optJSONObject("you")?.optBoolean("host", false) ?: false
                d.optJSONObject("room")?.let { info = parseInfo(it) }
                d.optJSONArray("members")?.let { members = parseMembers(it) }
                offset = d.optLong("now") - System.currentTimeMillis()
                d.optJSONArray("chat")?.let { a ->
                    for (i in 0 until a.length()) a.optJSONObject(i)?.let { c -> addChat(c) }
                }
                // The state at join is applied without cmd, so joining does not replay a command.
                d.optJSONObject("state")?.let { applyState(it, false) }
            }
            "state" -> {
                // Here the state object itself carries now, unlike init, where it sits at the top
                // level.
                offset = d.optLong("now") - System.currentTimeMillis()
                applyState(d, true)
            }
            "room" -> d.optJSONObject("room")?.let { info = parseInfo(it) }
            "members" -> d.optJSONArray("members")?.let { members = parseMembers(it) }
            "chat" -> addChat(d)
            "closed" -> ended = d.optString("reason").ifBlank { "Oda kapandı." }
            "denied" -> ended = d.optString("error").ifBlank { "Odaya girilemedi." }
            "kicked" -> ended = "Host seni odadan çıkardı."
            "replaced" -> ended = "Bu odaya başka bir yerden bağlandın."
        }
    }

    private fun applyState(d: JSONObject, cmd: Boolean) {
        val src = d.optJSONObject("src")
        val st = RState(
            s = d.optInt("s"), e = d.optInt("e"),
            playing = d.optBoolean("playing"), hold = d.optBoolean("hold"),
            t = d.optDouble("t", 0.0), at = d.optLong("at"),
            srcId = if (src != null && src.has("id") && !src.isNull("id"))
                src.optInt("id") else null,
            srcLabel = src?.optString("label").orEmpty(),
            op = d.optString("op"), by = d.optString("by"),
        )
        state = st
        // Yalnızca "by" alanı dolu play/pause/seek komutları bekleyen komut olur.
        if (cmd && st.by.isNotEmpty() && (st.op == "play" || st.op == "pause" || st.op == "seek"))
            pendingCmd = st
    }

    /** Synchronized: the event stream and the poll loop add chat from different threads. */
    @Synchronized private fun addChat(o: JSONObject) {
        val id = o.optString("id")
        // Messages with an empty id skip deduplication and are always added.
        if (id.isNotEmpty() && !seen.add(id)) return
        val from = o.optJSONObject("from")
        chat.add(RChat(id, o.optBoolean("system", false),
            from?.optString("name").orEmpty(),
            from?.optBoolean("host", false) ?: false,
            o.optString("text")))
        // Drops the oldest messages so that at most 150 remain.
        while (chat.size > 150) chat.removeAt(0)
    }

    private fun parseInfo(o: JSONObject) = RInfo(
        code = o.optString("code"), title = o.optString("title"),
        pid = o.opt("pid")?.toString().orEmpty(), type = o.optString("type"),
        control = o.optString("control", "host"), hostName = o.optString("hostName"),
    )

    private fun parseMembers(a: JSONArray): List<RMember> {
        val out = ArrayList<RMember>()
        for (i in 0 until a.length()) {
            // Entries that are not objects are skipped.
            val m = a.optJSONObject(i) ?: continue
            out.add(RMember(m.optString("id"), m.optString("name"),
                m.optString("avatar"), m.optBoolean("host", false),
                m.optBoolean("muted", false), m.optBoolean("cohost", false)))
        }
        return out
    }
}
