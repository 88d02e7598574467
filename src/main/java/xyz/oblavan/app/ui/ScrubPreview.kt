/*
 * Callback that stores the position being scrubbed as the pending scrub value and increments bump; unlike
 * ScrubSeek, it does not move the player.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ScrubPreview(
    private val scrubMs: MutableState<Long?>,
    private val bump: MutableIntState,
) : (Long) -> Unit {
    override fun invoke(ms: Long) {
        scrubMs.value = ms
        bump.intValue = bump.intValue + 1
    }
}
