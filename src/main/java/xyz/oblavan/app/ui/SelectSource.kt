/*
 * Switches playback to source s, keeps the current position and stores the source label in
 * preferences.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Source
import xyz.oblavan.app.data.SubTrack

internal class SelectSource(private val s: Source, private val failed: SnapshotStateList<Int>, private val player: ExoPlayer, private val error: MutableState<String?>, private val curSrc: MutableState<Source?>, private val subs: MutableState<List<SubTrack>>, private val ytStart: MutableIntState, private val ytId: MutableState<String?>, private val panel: MutableState<String?>) : () -> Unit {
    /**
     * Removing s.id from failed lets a source that failed before be chosen again. The position is
     * read before startSource so playback resumes there, and the error is cleared first.
     */
    override fun invoke() { Svc.prefs.sourceLabel = s.label; failed.remove(s.id); val pos = player.currentPosition; error.value = null; startSource(player, curSrc, subs, ytStart, ytId, s, pos); panel.value = null }
}
