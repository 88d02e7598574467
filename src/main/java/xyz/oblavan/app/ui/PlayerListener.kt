/*
 * Reacts to ExoPlayer events for the player screen. When an item ends, it records full progress
 * and then advances, exits for the sleep timer, or leaves at the end of the queue. Track changes
 * are mirrored into Compose state. On errors it walks the source list, marking each failed source
 * in failedIds and restarting on the first untried one until none remain.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Source
import xyz.oblavan.app.data.SubTrack

/** Oynatıcı olaylarını yöneten dinleyici (durum/dizi sonu, parça seçimi, hata → kaynak zinciri). */
class PlayerListener(
    private val indexState: State<Int>,
    private val exo: ExoPlayer,
    private val sleepEnded: State<Boolean>,
    private val onExitPlayer: () -> Unit,
    private val autoNext: State<Boolean>,
    private val iState: MutableIntState,
    private val tracksState: MutableState<Tracks?>,
    private val curSrcState: MutableState<Source?>,
    private val failedIds: SnapshotStateList<Int>,
    private val srcState: MutableState<List<Source>>,
    private val offlineState: MutableState<Boolean>,
    private val ctx: Context,
    private val subsState: MutableState<List<SubTrack>>,
    private val ytStartSecState: MutableIntState,
    private val ytVideoIdState: MutableState<String?>,
    private val playError: MutableState<String?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(s: Int) {
        if (s == Player.STATE_ENDED) {
            // 100% izlendi say.
            val cur = indexState.value
            Playback.queue.getOrNull(cur)?.let {
                // Duration is positive only when it is known, so an unknown length such as
                // C.TIME_UNSET saves nothing.
                if (exo.duration > 0) Svc.prefs.setProgress(it.key, exo.duration, exo.duration)
            }
            val nextIdx = cur + 1
            // Example: with three items and cur 2, nextIdx is 3 and has is false, so the player
            // exits.
            val has = nextIdx < Playback.queue.size
            // Uyku: bu oynatma biter bitmez dur (sonraki bölüme geçme).
            if (sleepEnded.value) { onExitPlayer(); return }
            // When more items remain but autoNext is off, nothing happens and the player stays
            // ended.
            if (has && autoNext.value) goTo(exo, indexState, iState, nextIdx)
            else if (!has) onExitPlayer()
        }
    }
    override fun onTracksChanged(t: Tracks) { tracksState.value = t }
    override fun onPlayerError(e: PlaybackException) {
        // Otomatik yedek dene: aktif kaynak oynamadı → başarısız işaretle, bir sonrakine geç.
        val failed = curSrcState.value
        if (failed != null) failedIds.add(failed.id)
        // Picks in list order: with ids [3,5,7], 3 failed earlier and 5 failing now, the result is
        // 7.
        val next = srcState.value.firstOrNull { it.id !in failedIds }
        if (next != null && !offlineState.value) {
            toast(ctx, "\"${failed?.label ?: "Kaynak"}\" çalışmadı, \"${next.label}\" deneniyor…")
            startSource(exo, curSrcState, subsState, ytStartSecState, ytVideoIdState, next, exo.currentPosition)
        } else {
            // Reached when every source has failed or the player is offline, so no further
            // fallback is tried.
            playError.value = "Oynatma hatası (${e.errorCodeName})"
        }
    }
}
