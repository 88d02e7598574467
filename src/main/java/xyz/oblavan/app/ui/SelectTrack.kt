/*
 * Re-enables text tracks and pins the chosen track by its index within its group, then clears the
 * panel so it closes.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

internal class SelectTrack(
    private val player: ExoPlayer,
    private val track: TrackOpt,
    private val panel: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Text must be switched back on, because while the text type is disabled no text track is
        // selected and the override has no effect.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(track.group.mediaTrackGroup, track.idx)).build()
        panel.value = null
    }
}
