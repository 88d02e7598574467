/*
 * Click callback that seeks the player back 10 seconds through seekBy, then increments bump to
 * mark the interaction.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.media3.exoplayer.ExoPlayer

internal class Rewind(
    private val player: ExoPlayer,
    private val bump: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        seekBy(player, -10_000L)
        bump.intValue = bump.intValue + 1
    }
}
