/*
 * Callback that stores a committed position as the pending scrub value and increments bump; unlike
 * ScrubSeek, it does not move the player.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ScrubCommit(
    private val scrubMs: MutableState<Long?>,
    private val bump: MutableIntState,
) : (Long) -> Unit {
    override fun invoke(committedMs: Long) {
        scrubMs.value = committedMs
        bump.intValue = bump.intValue + 1
    }
}
