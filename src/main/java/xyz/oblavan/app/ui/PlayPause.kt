/*
 * Click callback that toggles playback, pausing when the player reports it is playing and playing
 * otherwise, then increments bump.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayPause(
    private val player: ExoPlayer,
    private val bump: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (player.isPlaying) player.pause() else player.play()
        bump.intValue = bump.intValue + 1
    }
}
