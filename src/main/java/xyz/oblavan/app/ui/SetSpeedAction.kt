/*
 * Applies the chosen playback speed f to both the Compose speed state and the player, then closes
 * the open panel.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class SetSpeedAction(private val f: Float, private val player: ExoPlayer, private val speed: MutableFloatState, private val panel: MutableState<String?>) : () -> Unit {
    override fun invoke() { speed.floatValue = f; player.setPlaybackSpeed(f); panel.value = null }
}
