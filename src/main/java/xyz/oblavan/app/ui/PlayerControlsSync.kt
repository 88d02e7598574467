/*
 * Builds the PlayerView update callback, which shows the built-in controls only while the
 * RoomClient reports canControl.
 */
package xyz.oblavan.app.ui

import androidx.media3.ui.PlayerView
import xyz.oblavan.app.data.RoomClient

private class ApplyControllerVisibility(val rc: RoomClient) : (PlayerView) -> Unit {
    override fun invoke(v: PlayerView) {
        v.useController = rc.canControl
    }
}

@androidx.compose.runtime.Composable
internal fun PlayerControlsSync(rc: RoomClient): (PlayerView) -> Unit =
    ApplyControllerVisibility(
        rc = rc
    )
