/*
 * Builds the factory for the PlayerView, which attaches the given ExoPlayer, hides the built-in
 * controls and keeps the screen on while shown.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

private class CreatePlayerView(val exo: ExoPlayer) : (Context) -> PlayerView {
    override fun invoke(c: Context): PlayerView = PlayerView(c).apply {
        player = exo
        useController = false
        keepScreenOn = true
    }
}

@androidx.compose.runtime.Composable
internal fun PlayerViewFactory(exo: ExoPlayer): (Context) -> PlayerView =
    CreatePlayerView(
        exo = exo
    )
