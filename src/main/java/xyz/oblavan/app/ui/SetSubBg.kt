/*
 * Sets the subtitle background index i in the UI state and saves it to preferences.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import xyz.oblavan.app.Svc

internal class SetSubBg(private val i: Int, private val subBg: MutableIntState) : () -> Unit {
    override fun invoke() { subBg.intValue = i; Svc.prefs.subBg = i }
}
