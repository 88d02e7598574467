/*
 * Selects the resize mode index i for the UI state and saves it to preferences.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import xyz.oblavan.app.Svc

internal class SetResizeMode(private val i: Int, private val resize: MutableIntState) : () -> Unit {
    override fun invoke() { resize.intValue = i; Svc.prefs.resizeMode = i }
}
