/*
 * At the start of a drag, records the player's current position as the base and resets the
 * accumulated drag total to zero.
 */
package xyz.oblavan.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

internal class DragStart(
    private val start: Ref.LongRef,
    private val player: ExoPlayer,
    private val total: Ref.FloatRef,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        start.element = player.currentPosition
        total.element = 0f
    }
}
