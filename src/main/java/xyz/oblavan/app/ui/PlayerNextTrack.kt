/*
 * Advances playback to the queue entry after the one held in iState by handing that index plus one
 * to goTo.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

/** Kuyrukta sonraki öğeye geç. */
internal class PlayerNextTrack(
    private val iState: MutableIntState,
    private val exo: ExoPlayer,
    private val indexState: State<Int>,
) : () -> Unit {
    override fun invoke() = goTo(exo, indexState, iState, iState.intValue + 1)
}
