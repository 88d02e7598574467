/*
 * Drops any pending scrub position without seeking the player.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class CancelScrub(
    private val scrubMs: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        scrubMs.value = null
    }
}
