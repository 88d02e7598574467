/*
 * Click callback that cycles the resize mode through 0, 1 and 2, saves the new mode to Svc.prefs
 * and shows a HUD label for it.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import xyz.oblavan.app.Svc

internal class ResizeClick(
    private val resize: MutableIntState,
    private val hud: MutableState<Hud?>,
    private val hudKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The mode wraps around, so 2 becomes (2 + 1) % 3 = 0.
        resize.intValue = (resize.intValue + 1) % 3
        Svc.prefs.resizeMode = resize.intValue
        showHud(hud, hudKey, "Görüntü: ${RESIZE_LABELS[resize.intValue]}", null)
    }
}
