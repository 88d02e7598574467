/*
 * Draws the auto-next switch and keeps the on-screen flag and the saved preference equal on every
 * toggle.
 */
package xyz.oblavan.app.ui

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import xyz.oblavan.app.Svc

// Switch for the auto-next setting; keeps the screen state and the stored preference in sync.
internal class AutoNextSwitchContent(
    private val autoNext: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading the value here makes this composable recompose whenever autoNext changes.
        val v = autoNext.value
        // The handler is built once and updates the screen state first, then the stored
        // preference.
        val handler = remember {
            { value: Boolean ->
                autoNext.value = value
                Svc.prefs.autoNext = value
            }
        }
        Switch(v, handler, colors = SwitchDefaults.colors(Color.White, red))
    }
}
