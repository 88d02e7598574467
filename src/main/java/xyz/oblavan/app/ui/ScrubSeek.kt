/*
 * Callback that seeks the player to the given position, then sets scrubMs to null to end the
 * pending scrub, and increments bump.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class ScrubSeek(
    private val player: ExoPlayer,
    private val scrubMs: MutableState<Long?>,
    private val bump: MutableIntState,
) : (Long) -> Unit {
    override fun invoke(toMs: Long) {
        player.seekTo(toMs)
        scrubMs.value = null
        bump.intValue = bump.intValue + 1
    }
}
