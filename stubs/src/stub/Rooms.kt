/*
 * Stands in for the app's server (stub for tests and local runs, not the real backend).
 * Watch-together rooms ("Birlikte İzle"): create, mine, info, the SSE event stream, poll and the
 * room commands (ctl, chat, settings, mute, kick, episode, close). A member is one
 * (account, profile) pair with an id that stays the same across reconnects; opening the stream
 * joins, dropping it leaves (the host stays listed until it closes the room). Each stream runs on
 * its own server thread and sends a ": ping" comment when idle. All changes to a room happen
 * under its lock; streams get events through their own queues.
 */
package stub

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** One open event stream; the handler thread drains [queue] onto the socket. */
private class Conn {
    val queue = LinkedBlockingQueue<String>()
    fun send(event: String, data: JSONObject) { queue.add("event: $event\ndata: $data\n\n") }
    fun end() { queue.add(END) }
    companion object { const val END = "" }
}

private class Member(val id: String, val accountId: Int, val profileId: Int, val name: String, val avatar: String) {
    var muted = false
    var kicked = false
    var conn: Conn? = null
}

private class Room(
    val code: String, val titleId: Int, val title: String, val type: String, val host: Member,
    var control: String,
) {
    val byKey = LinkedHashMap<String, Member>()   // "account:profile" -> member, everyone who ever joined
    val chat = ArrayList<JSONObject>()
    var closed = false
    // Playback state (see SERVER.md, room state).
    var s = 0; var e = 0
    var playing = false; var hold = false
    var t = 0.0; var at = System.currentTimeMillis()
    var srcId: Int? = null; var srcLabel = ""
    var op = ""; var by = ""

    /** The member list as sent: host first, then connected members in join order. */
    fun present(): List<Member> = listOf(host) + byKey.values.filter { it !== host && it.conn != null && !it.kicked }

    fun position(): Double = if (playing && !hold) t + (System.currentTimeMillis() - at) / 1000.0 else t

    fun canControl(m: Member) = m === host || control == "all"

    fun infoJson(): JSONObject = JSONObject().put("code", code).put("title", title).put("pid", titleId)
        .put("type", type).put("control", control).put("hostName", host.name)

    fun membersJson(): JSONArray = JSONArray(present().map {
        JSONObject().put("id", it.id).put("name", it.name).put("avatar", it.avatar)
            .put("host", it === host).put("muted", it.muted).put("cohost", false)
    })

    fun stateJson(): JSONObject = JSONObject().put("s", s).put("e", e).put("playing", playing).put("hold", hold)
        .put("t", t).put("at", at)
        .put("src", JSONObject().put("id", srcId ?: JSONObject.NULL).put("label", srcLabel))
        .put("op", op).put("by", by).put("now", System.currentTimeMillis())

    fun broadcast(event: String, data: JSONObject) {
        for (m in byKey.values) m.conn?.send(event, data)
    }
}

internal class Rooms(private val srv: StubServer) {
    private val rooms = ConcurrentHashMap<String, Room>()
    private val seq = AtomicLong()
    private val openStreams = AtomicInteger()
    /** Idle time after which a stream gets a ": ping" comment. */
    @Volatile var pingMillis = 10_000L

    private fun room(code: String): Room =
        rooms[code.lowercase()]?.takeIf { !it.closed } ?: fail(404, "Oda bulunamadı ya da kapatılmış", "room_not_found")

    private fun memberName(acc: Account, p: Profile?) = p?.name ?: acc.username

    private fun newMember(acc: Account, p: Profile?) =
        Member("m" + seq.incrementAndGet() + token(6), acc.id, p?.id ?: 0, memberName(acc, p), p?.avatar.orEmpty())

    private fun Room.say(text: String, from: Member? = null) {
        val c = JSONObject().put("id", "c" + seq.incrementAndGet()).put("system", from == null)
            .put("text", text).put("at", System.currentTimeMillis())
        if (from != null) c.put("from", JSONObject().put("name", from.name).put("host", from === host))
        chat.add(c)
        while (chat.size > 150) chat.removeAt(0)
        broadcast("chat", c)
    }

    private fun Room.close(reason: String) {
        closed = true
        rooms.remove(code, this)
        for (m in byKey.values) m.conn?.let { it.send("closed", JSONObject().put("reason", reason)); it.end() }
        byKey.values.forEach { it.conn = null }
    }

    /** Closes every room and gives the open streams up to a second to send "closed". */
    fun shutdown() {
        for (r in rooms.values) synchronized(r) { r.close("Sunucu kapandı.") }
        val until = System.nanoTime() + 1_000_000_000L
        while (openStreams.get() > 0 && System.nanoTime() < until) Thread.sleep(10)
    }

    // ---- HTTP handlers ----

    /** POST /rooms {titleId, control, season?, episode?} -> {room:{code,...}} */
    fun create(r: Req, acc: Account, p: Profile?) {
        if (!acc.approved) fail(403, "Oda açmak için üyeliğinin onaylanmış olması gerekir", "subscription_required")
        if (!acc.watchParty) fail(403, "Oda açmak için Birlikte İzle özellikli bir üyelik gerekir", "watch_party_required")
        val b = r.body
        val t = srv.data.title(b.optInt("titleId")) ?: notFound("İçerik bulunamadı")
        if (!t.optBoolean("playable")) fail(400, "Bu içerik henüz izlenemiyor", "not_playable")
        val control = b.optString("control", "host").ifBlank { "host" }
        if (control != "host" && control != "all") fail(400, "Kontrol modu geçersiz", "bad_control")
        val eps = srv.data.episodes(t)
        val s = b.optInt("season"); val e = b.optInt("episode")
        val ep = when {
            eps.isEmpty() -> null
            s <= 0 && e <= 0 -> eps.firstOrNull { it.playable } ?: fail(400, "Bu içerik henüz izlenemiyor", "not_playable")
            else -> eps.firstOrNull { it.season == s && it.number == e && it.playable }
                ?: fail(400, "Bölüm bulunamadı", "bad_episode")
        }
        // One open room per host: an older one is closed.
        rooms.values.filter { it.host.accountId == acc.id && it.host.profileId == (p?.id ?: 0) }
            .forEach { synchronized(it) { if (!it.closed) it.close("Host yeni bir oda açtı.") } }
        val host = newMember(acc, p)
        var code: String
        do { code = token(6) } while (rooms.containsKey(code))
        val room = Room(code, t.optInt("id"), t.optString("title"), t.optString("type"), host, control)
        room.byKey["${host.accountId}:${host.profileId}"] = host
        if (ep != null) { room.s = ep.season; room.e = ep.number }
        rooms[code] = room
        r.ok(JSONObject().put("room", room.infoJson()))
    }

    /** GET /rooms/mine -> {room:{code,...}|null}: the open room this (account, profile) hosts. */
    fun mine(r: Req, acc: Account, p: Profile?) {
        val room = rooms.values.firstOrNull { !it.closed && it.host.accountId == acc.id && it.host.profileId == (p?.id ?: 0) }
        r.ok(JSONObject().put("room", room?.let { synchronized(it) { it.infoJson() } } ?: JSONObject.NULL))
    }

    /** GET /rooms/{code}: existence check with room info and members; 404 once closed. */
    fun info(r: Req, code: String) {
        val room = room(code)
        r.ok(synchronized(room) { JSONObject().put("room", room.infoJson()).put("members", room.membersJson()) })
    }

    /** Resolves X-Room-Client to a member of [room] owned by [acc]; 403 otherwise. */
    private fun client(r: Req, acc: Account, room: Room): Member {
        val id = r.header("X-Room-Client").orEmpty()
        val m = room.byKey.values.firstOrNull { it.id == id }
        if (m == null || m.kicked || m.accountId != acc.id) fail(403, "Bu odada değilsin", "not_member")
        return m
    }

    /** GET /rooms/{code}/poll (X-Room-Client) -> {state, room, members, chat} */
    fun poll(r: Req, acc: Account, code: String) {
        val room = room(code)
        val body = synchronized(room) {
            client(r, acc, room)
            JSONObject().put("state", room.stateJson()).put("room", room.infoJson())
                .put("members", room.membersJson()).put("chat", JSONArray(room.chat.takeLast(50)))
        }
        r.ok(body)
    }

    /** GET /rooms/{code}/events?p={profileId}: the SSE stream; opening it joins the room. */
    fun events(r: Req, acc: Account, code: String) {
        val room = room(code)
        val pid = r.query["p"]?.toIntOrNull() ?: 0
        val p = if (pid > 0) acc.profile(pid) else null
        val conn = Conn()
        var member: Member? = null
        synchronized(room) {
            if (room.closed) fail(404, "Oda bulunamadı ya da kapatılmış", "room_not_found")
            val key = "${acc.id}:${p?.id ?: 0}"
            val known = room.byKey[key]
            val denied = when {
                !acc.approved -> "Odaya katılmak için üyeliğinin onaylanmış olması gerekir."
                pid > 0 && p == null -> "Profil bu hesaba ait değil."
                known?.kicked == true -> "Bu odadan çıkarıldın."
                else -> null
            }
            if (denied != null) {
                conn.send("denied", JSONObject().put("error", denied)); conn.end()
                return@synchronized
            }
            val m = known ?: newMember(acc, p).also { room.byKey[key] = it }
            member = m
            val old = m.conn
            m.conn = conn
            conn.send("init", JSONObject()
                .put("you", JSONObject().put("id", m.id).put("host", m === room.host))
                .put("room", room.infoJson()).put("members", room.membersJson())
                .put("now", System.currentTimeMillis()).put("chat", JSONArray(room.chat))
                .put("state", room.stateJson()))
            if (old != null) {
                // Same (account, profile) connected again: the older stream is told and ended.
                old.send("replaced", JSONObject()); old.end()
            } else {
                room.broadcast("members", JSONObject().put("members", room.membersJson()))
                room.say("${m.name} odaya katıldı")
            }
        }
        r.ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        r.ex.responseHeaders.set("Cache-Control", "no-cache")
        r.status(200, 0)
        val out = r.ex.responseBody
        openStreams.incrementAndGet()
        try {
            out.write(": connected\n\n".toByteArray()); out.flush()
            while (true) {
                val ev = conn.queue.poll(pingMillis, TimeUnit.MILLISECONDS) ?: ": ping\n\n"
                if (ev == Conn.END) break
                out.write(ev.toByteArray(Charsets.UTF_8)); out.flush()
            }
        } catch (e: IOException) {
            // Client went away.
        } catch (e: InterruptedException) {
            // Server stopping.
        } finally {
            openStreams.decrementAndGet()
            val m = member
            if (m != null) synchronized(room) {
                if (m.conn === conn) {
                    m.conn = null
                    if (!room.closed && !m.kicked && m !== room.host) {
                        room.broadcast("members", JSONObject().put("members", room.membersJson()))
                        room.say("${m.name} odadan ayrıldı")
                    }
                }
            }
        }
    }

    /** POST /rooms/{code}/{cmd} (X-Room-Client). */
    fun command(r: Req, acc: Account, code: String, cmd: String) {
        val room = room(code)
        val b = r.body
        synchronized(room) {
            if (room.closed) fail(404, "Oda bulunamadı ya da kapatılmış", "room_not_found")
            val m = client(r, acc, room)
            val isHost = m === room.host
            fun hostOnly() { if (!isHost) fail(403, "Bunu yalnızca host yapabilir", "host_only") }
            fun controller() { if (!room.canControl(m)) fail(403, "Oynatma kontrolü hostta", "no_control") }
            fun target(): Member {
                val list = room.present()
                val i = b.optInt("target", -1)
                val t = list.getOrNull(i) ?: fail(400, "Üye bulunamadı", "bad_target")
                if (t === room.host) fail(400, "Host için yapılamaz", "bad_target")
                return t
            }
            fun sendState() = room.broadcast("state", room.stateJson())
            when (cmd) {
                "ctl" -> ctl(room, m, b, ::hostOnly, ::controller)
                "chat" -> {
                    val text = b.optString("text").trim()
                    if (text.isEmpty() || text.length > 300) fail(400, "Mesaj 1-300 karakter olmalı", "bad_text")
                    if (m.muted) fail(403, "Host seni susturdu", "muted")
                    room.say(text, m)
                }
                "settings" -> {
                    hostOnly()
                    val c = b.optString("control")
                    if (c != "host" && c != "all") fail(400, "Kontrol modu geçersiz", "bad_control")
                    if (c != room.control) {
                        room.control = c
                        room.broadcast("room", JSONObject().put("room", room.infoJson()))
                        room.say(if (c == "all") "Kontrol herkese açıldı" else "Kontrol yalnızca hostta")
                    }
                }
                "mute" -> {
                    hostOnly()
                    val t = target()
                    t.muted = b.optBoolean("muted", !t.muted)
                    room.broadcast("members", JSONObject().put("members", room.membersJson()))
                }
                "kick" -> {
                    hostOnly()
                    val t = target()
                    t.kicked = true
                    t.conn?.let { it.send("kicked", JSONObject()); it.end() }
                    t.conn = null
                    room.broadcast("members", JSONObject().put("members", room.membersJson()))
                    room.say("${t.name} odadan çıkarıldı")
                }
                "episode" -> {
                    controller()
                    if (room.type == "movie") fail(400, "Filmde bölüm seçilmez", "bad_episode")
                    val ep = episodeOf(room, b) ?: fail(400, "Bölüm bulunamadı", "bad_episode")
                    room.s = ep.season; room.e = ep.number
                    room.t = 0.0; room.at = System.currentTimeMillis(); room.playing = false
                    // Held until the host reports it has loaded and is not buffering.
                    room.hold = true
                    room.srcId = null; room.srcLabel = ""
                    room.op = "episode"; room.by = m.id
                    sendState()
                    room.say("Bölüm değişti: ${ep.season}. Sezon ${ep.number}. Bölüm – ${ep.title}")
                }
                "close" -> { hostOnly(); room.close("Host odayı kapattı.") }
                else -> notFound("Bilinmeyen oda komutu")
            }
        }
        r.ok()
    }

    private fun ctl(room: Room, m: Member, b: JSONObject, hostOnly: () -> Unit, controller: () -> Unit) {
        val now = System.currentTimeMillis()
        val t = b.optDouble("t", Double.NaN).let { if (it.isNaN()) room.position() else it.coerceAtLeast(0.0) }
        when (val op = b.optString("op")) {
            "tick" -> {
                hostOnly()
                room.t = t; room.at = now
                room.playing = b.optBoolean("playing", room.playing)
                room.hold = b.optBoolean("buffering", false)
                b.optJSONObject("src")?.let { s ->
                    room.srcId = if (s.has("id") && !s.isNull("id")) s.optInt("id") else null
                    room.srcLabel = s.optString("label")
                }
                room.op = "tick"; room.by = ""
            }
            "play", "pause", "seek" -> {
                controller()
                room.t = t; room.at = now
                if (op == "play") room.playing = true
                if (op == "pause") room.playing = false
                room.op = op; room.by = m.id
            }
            else -> fail(400, "Bilinmeyen komut", "bad_op")
        }
        room.broadcast("state", room.stateJson())
    }

    /**
     * The episode named by a command body: season/episode (or s/e) numbers, else "eid" as an
     * episode id, "…S<s>_E<e>", or a trailing "_<e>" in the current season.
     */
    private fun episodeOf(room: Room, b: JSONObject): Ep? {
        val t = srv.data.title(room.titleId) ?: return null
        val eps = srv.data.episodes(t).filter { it.playable }
        var s = b.optInt("season", b.optInt("s"))
        var e = b.optInt("episode", b.optInt("e"))
        if (e <= 0) {
            val eid = b.optString("eid").trim()
            eid.toIntOrNull()?.let { id -> eps.firstOrNull { it.id == id }?.let { return it } }
            val se = Regex("""S(\d+)_E(\d+)$""", RegexOption.IGNORE_CASE).find(eid)
            val tail = Regex("""_(\d+)$""").find(eid)
            when {
                se != null -> { s = se.groupValues[1].toInt(); e = se.groupValues[2].toInt() }
                tail != null -> e = tail.groupValues[1].toInt()
            }
        }
        if (s <= 0) s = room.s
        return eps.firstOrNull { it.season == s && it.number == e }
    }
}
