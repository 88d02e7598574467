/*
 * Click callback that asks goTo for the item after the current index, then increments bump. No
 * upper bound is checked here; the raw index plus one is passed on.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

internal class NextItem(
    private val index: MutableIntState,
    private val player: ExoPlayer,
    private val indexState: State<Int>,
    private val bump: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        goTo(player, indexState, index, index.intValue + 1)
        bump.intValue = bump.intValue + 1
    }
}
