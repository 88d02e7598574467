/*
 * Keeps a local ExoPlayer in step with a shared room state held by RoomClient. A caller invokes
 * step() repeatedly: it loads the episode whose "s:e" key differs from loadedKey, moves non-hosts
 * onto the session's source, and then calls follow to seek, play or pause toward rc.expected. The
 * player listener forwards the user's own actions as "ctl" posts, or snaps the player back when
 * rc.canControl is false. Changes the code makes itself go through prog, whose ignoreUntil window
 * makes the listener drop them. A player error marks the source failed and fails over, and tick()
 * lets the host post its position, play state, buffering and source.
 */
package xyz.oblavan.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.RState
import xyz.oblavan.app.data.RoomClient
import xyz.oblavan.app.data.Source
import xyz.oblavan.app.data.TitleDetail
import xyz.oblavan.app.download.Dl
import kotlin.math.abs

/**
 * Keeps this viewer's player in step with the room: source resolution and failover,
 * loop prevention (`prog`), and transmitting the host's ticks. The screen renders its state.
 */
class RoomSync(
    val ctx: Context,
    val rc: RoomClient,
    val player: ExoPlayer,
    val scope: CoroutineScope,
) {
    /**
     * step and loadEpisode return early while this is null, so it must be set before syncing can
     * start.
     */
    var detail: TitleDetail? = null
    var sources: List<Source> = emptyList()
    var curSrc: Source? = null
    var loading by mutableStateOf(false)                      // an episode is being loaded
    var waitingHost by mutableStateOf(false)                  // a non-host waiting on the host
    var errorText by mutableStateOf<String?>(null)

    /**
     * Holds the ids of sources that raised player errors; pickSource, failover and step skip them,
     * and it is cleared whenever a new episode's source list arrives.
     */
    val failed = HashSet<Int>()
    /**
     * Starts empty and so never matches a real key, which makes the first step that sees room
     * state trigger a load.
     */
    var loadedKey = ""                                        // "s:e" currently loaded
    var ignoreUntil = 0L                                      // suppress feedback loops
    /**
     * Wall-clock deadline that blocks a second source switch for 6 s after a non-host follows one,
     * so the new source can open first.
     */
    var srcUntil = 0L
    /**
     * Time of the last denial toast, used to show at most one every 3 s.
     */
    var lastDeny = 0L

    /**
     * Programmatic player change — ignore our own listeners so nothing is echoed back as a
     * user command. Guarded so a failed seek/play can't crash the caller.
     */
    fun prog(ms: Long = 1500, fn: () -> Unit) {
        // Each call overwrites the deadline, so a later 1500 ms call can shorten an earlier 5000
        // ms window.
        ignoreUntil = System.currentTimeMillis() + ms
        try { fn() } catch (_: Exception) { /* a failed player call is ignored */ }
    }

    // Forwards the user's own play/pause/seek to the room; viewers without control are snapped back.
    val listener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Events raised while an episode loads come from the load itself, so they are not sent
            // to the room.
            if (System.currentTimeMillis() < ignoreUntil || loading) return
            if (rc.canControl) rc.post("ctl", JSONObject().put("op", if (playWhenReady) "play" else "pause").put("t", player.currentPosition / 1000.0))
            else deny()
        }
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // Only user seeks count; discontinuities from transitions or errors are dropped.
            if (reason != Player.DISCONTINUITY_REASON_SEEK) return
            if (System.currentTimeMillis() < ignoreUntil || loading) return
            if (rc.canControl) rc.post("ctl", JSONObject().put("op", "seek").put("t", newPosition.positionMs / 1000.0))
            else deny()
        }
        override fun onPlayerError(e: PlaybackException) {
            // Example: with sources 1, 2 and 3, source 1 fails, so failed becomes {1} and source 2
            // resumes at the current position and play state. With every source failed, or no room
            // state, only errorText is set.
            curSrc?.let { failed.add(it.id) }
            val next = sources.firstOrNull { it.id !in failed }
            val st = rc.state
            if (next != null && st != null) {
                Toast.makeText(ctx, "\"${curSrc?.label ?: "Kaynak"}\" çalışmadı, \"${next.label}\" deneniyor…", Toast.LENGTH_SHORT).show()
                startSource(next, player.currentPosition, player.playWhenReady)
            } else errorText = "Oynatma hatası (${e.errorCodeName})"
        }
    }

    private fun deny() {
        val n = System.currentTimeMillis()
        // Example: denials at 0, 2000 and 3500 ms show toasts at 0 and 3500 only.
        if (n - lastDeny > 3000) { lastDeny = n; Toast.makeText(ctx, "Oynatıcıyı yalnızca host kontrol ediyor", Toast.LENGTH_SHORT).show() }
        rc.state?.let { follow(it) }   // snap back without echoing anything
    }

    private fun startSource(s: Source, startMs: Long, play: Boolean) {
        val url = Svc.api.absolute(s.url)
        // HLS when the kind says so or the path ends in .m3u8.
        val asHls = s.kind == "hls" || url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)
        val item = MediaItem.Builder().setUri(url)
            .apply { if (asHls) setMimeType("application/x-mpegURL") }
            .build()
        // Set before the player is prepared, so an error from this source is charged to it by
        // onPlayerError.
        curSrc = s
        // Ignore our own listeners for ~5s while the new source opens.
        prog(5000) {
            // A negative expected position is clamped to 0.
            player.setMediaSource(Dl.streamFactory.createMediaSource(item), startMs.coerceAtLeast(0))
            player.prepare(); player.playWhenReady = play
        }
    }

    /** Best source for this state: exact id → label memory → preference → first working. */
    private fun pickSource(list: List<Source>, st: RState): Source? =
        (list.firstOrNull { st.srcId != null && it.id == st.srcId }
            ?: list.firstOrNull { st.srcLabel.isNotBlank() && it.label == st.srcLabel })
                ?.takeIf { it.id !in failed }
            ?: list.firstOrNull { it.label == Svc.prefs.sourceLabel && it.id !in failed }
            ?: list.firstOrNull { it.id !in failed }

    private fun loadEpisode(st: RState, key: String) {
        val d = detail ?: return
        // While this is true, step never starts another load.
        loading = true
        scope.launch {
            try {
                // Movies have no episode id; series look up season st.s and episode st.e.
                val episodeId = if (d.title.isMovie) null
                    else d.seasons.firstOrNull { it.number == st.s }
                        ?.episodes?.firstOrNull { it.number == st.e }?.id
                // Returning here still runs finally, which clears loading.
                if (!d.title.isMovie && episodeId == null) { errorText = "Bölüm bulunamadı"; return@launch }
                val list = Svc.api.sources(d.title.id, episodeId)
                sources = list; failed.clear()
                val src = pickSource(list, st) ?: run { errorText = "Bu bölüm için kaynak yok"; return@launch }
                // loadedKey is set only on success, so after a failure the next step starts the
                // load again.
                errorText = null; loadedKey = key
                // The host always starts playing; a viewer plays only when the room is playing and
                // not on hold.
                startSource(src, (rc.expected(st) * 1000.0).toLong(), play = rc.isHost || (st.playing && !st.hold))
            } catch (e: Exception) { errorText = e.message ?: "Kaynak alınamadı" }
            finally { loading = false }
        }
    }

    /** One evaluation step against the live server state. */
    fun step() {
        val st = rc.state ?: return
        detail ?: return
        val key = "${st.s}:${st.e}"
        // While the key differs, this round only starts a load and does not sync.
        if (key != loadedKey) { if (!loading) loadEpisode(st, key); return }
        if (loading) return
        val now = System.currentTimeMillis()
        // Non-hosts follow the session's source, resolved by id, then label, unless it failed
        // here; the host keeps what it picked.
        if (!rc.isHost && st.srcId != null && curSrc?.id != st.srcId && now > srcUntil) {
            val m = (sources.firstOrNull { st.srcId != null && it.id == st.srcId }
                ?: sources.firstOrNull { st.srcLabel.isNotBlank() && it.label == st.srcLabel })
                    ?.takeIf { it.id !in failed }
            if (m != null && m.id != curSrc?.id) { srcUntil = now + 6000; startSource(m, (rc.expected(st) * 1000.0).toLong(), st.playing && !st.hold); return }
        }
        waitingHost = st.hold && !rc.isHost
        // The host applies a pending command once and clears it; a non-host drops it and follows
        // the room state.
        if (rc.isHost) { rc.pendingCmd?.let { rc.pendingCmd = null; follow(it) } }
        else { rc.pendingCmd = null; follow(st) }
    }

    /** Drive the LOCAL player toward the authoritative clock (never issues commands back). */
    private fun follow(st: RState) {
        // On hold the player is paused and not seeked.
        if (st.hold) {
            if (player.playWhenReady) prog { player.pause() }
            return
        }
        val target = rc.expected(st)
        val drift = abs(player.currentPosition / 1000.0 - target)
        if (st.playing) {
            // Example: target 42.0 s, position 40.5 s, so drift is 1.5 > 1.0 and the player seeks
            // to 42000 ms; the 3500 ms window covers the seek event.
            if (drift > 1.0) prog(3500) { player.seekTo((target * 1000).toLong()) }
            if (!player.playWhenReady) prog { player.play() }
        } else {
            if (player.playWhenReady) prog { player.pause() }
            // When paused the threshold is tighter and the seek goes to st.t; a drift of 0.4 s
            // causes no seek.
            if (drift > 0.6) prog(3500) { player.seekTo((st.t * 1000).toLong()) }
        }
    }

    /** Host only: report position, play state, buffering and source to the room. */
    fun tick() {
        // Nothing is sent until rc.you is non-blank.
        if (!rc.isHost || rc.you.isBlank()) return
        // A load in progress counts as buffering even before the player reports it.
        val buffering = loading || (player.playWhenReady && player.playbackState == Player.STATE_BUFFERING)
        val msg = JSONObject().put("op", "tick").put("t", player.currentPosition / 1000.0)
            .put("playing", player.playWhenReady).put("buffering", buffering)
        // The source is sent only while one is active.
        curSrc?.let { msg.put("src", JSONObject().put("id", it.id).put("label", it.label)) }
        rc.post("ctl", msg)
    }
}
