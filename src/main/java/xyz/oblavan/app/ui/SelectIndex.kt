/*
 * Closes the panel and moves the player to item i only when i differs from the current index, so
 * choosing the current item just closes the panel.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

internal class SelectIndex(private val i: Int, private val panel: MutableState<String?>, private val index: MutableIntState, private val player: ExoPlayer, private val indexState: State<Int>) : () -> Unit {
    override fun invoke() { panel.value = null; if (i != index.intValue) goTo(player, indexState, index, i) }
}
