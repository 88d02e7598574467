/*
 * Disables text tracks in the player's selection parameters, then clears the panel state so the
 * open panel closes.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal class DisableTextTrack(
    private val player: ExoPlayer,
    private val panel: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        panel.value = null
    }
}
