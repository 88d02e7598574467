/*
 * Click handler that asks the download manager to resume when the shared flag is set, else to
 * pause, and flips the flag only if that call doesn't throw.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import xyz.oblavan.app.download.Dl

internal class PauseToggle(
    private val paused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        try {
            if (paused.value) {
                Dl.manager.resumeDownloads()
            } else {
                Dl.manager.pauseDownloads()
            }
            paused.value = !paused.value
        } catch (e: Exception) {
        }
    }
}
