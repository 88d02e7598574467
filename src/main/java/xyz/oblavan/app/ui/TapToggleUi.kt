/*
 * A tap while locked only toggles the lock hint; otherwise it flips UI visibility and increments a
 * counter that changes on every such tap.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class TapToggleUi(
    private val locked: MutableState<Boolean>,
    private val lockHint: MutableState<Boolean>,
    private val ui: MutableState<Boolean>,
    private val bump: MutableIntState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (locked.value) lockHint.value = !lockHint.value
        else { ui.value = !ui.value; bump.intValue = bump.intValue + 1 }
    }
}
