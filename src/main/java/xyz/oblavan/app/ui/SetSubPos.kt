/*
 * Sets the subtitle position index i in the UI state and saves it to preferences.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import xyz.oblavan.app.Svc

internal class SetSubPos(private val i: Int, private val subPos: MutableIntState) : () -> Unit {
    override fun invoke() { subPos.intValue = i; Svc.prefs.subPos = i }
}
