/*
 * Click callback that asks goTo for the item one before the current index, then increments bump.
 * No bounds check happens here, so at index 0 it passes -1 to goTo.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

internal class PrevItem(
    private val index: MutableIntState,
    private val player: ExoPlayer,
    private val indexState: State<Int>,
    private val bump: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        goTo(player, indexState, index, index.intValue - 1)
        bump.intValue = bump.intValue + 1
    }
}
