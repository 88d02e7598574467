/*
 * Click callback that seeks the player ahead 10 seconds through seekBy, then increments bump to
 * record the interaction.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.media3.exoplayer.ExoPlayer

internal class Forward(
    private val player: ExoPlayer,
    private val bump: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        seekBy(player, 10_000L)
        bump.intValue = bump.intValue + 1
    }
}
