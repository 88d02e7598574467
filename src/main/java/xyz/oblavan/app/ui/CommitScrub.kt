/*
 * Ends a scrub by seeking to the pending position, if one is set, then clearing it; when it is
 * null, no seek happens.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class CommitScrub(
    private val scrubMs: MutableState<Long?>,
    private val player: ExoPlayer,
) : () -> Unit {
    override fun invoke() {
        scrubMs.value?.let { player.seekTo(it) }
        scrubMs.value = null
    }
}
