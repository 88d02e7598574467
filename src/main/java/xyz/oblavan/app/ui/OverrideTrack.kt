/*
 * Pins the chosen track by its index within its group and closes the panel; unlike SelectTrack, it
 * leaves a disabled track type disabled.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

internal class OverrideTrack(
    private val player: ExoPlayer,
    private val track: TrackOpt,
    private val panel: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(track.group.mediaTrackGroup, track.idx)).build()
        panel.value = null
    }
}
