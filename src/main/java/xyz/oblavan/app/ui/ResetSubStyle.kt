/*
 * Resets the subtitle style in preferences, then copies each reset value back into the five
 * Compose states.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import xyz.oblavan.app.Svc

internal class ResetSubStyle(private val subSize: MutableFloatState, private val subColor: MutableIntState, private val subBg: MutableIntState, private val subEdge: MutableIntState, private val subPos: MutableIntState) : () -> Unit {
    /**
     * The reset runs first; otherwise the states would read back the old values.
     */
    override fun invoke() { Svc.prefs.resetSubStyle(); subSize.floatValue = Svc.prefs.subSize; subColor.intValue = Svc.prefs.subColor; subBg.intValue = Svc.prefs.subBg; subEdge.intValue = Svc.prefs.subEdge; subPos.intValue = Svc.prefs.subPos }
}
