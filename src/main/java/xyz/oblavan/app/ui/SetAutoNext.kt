/*
 * Takes the switch value v, copies it into the autoNext state and saves it to preferences.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import xyz.oblavan.app.Svc

private class SetAutoNext(private val autoNext: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) { autoNext.value = v; Svc.prefs.autoNext = v }
}
