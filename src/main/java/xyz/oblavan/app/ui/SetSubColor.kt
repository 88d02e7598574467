/*
 * Stores the subtitle color index ci in the Compose state and in the saved preferences.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import xyz.oblavan.app.Svc

internal class SetSubColor(private val ci: Int, private val subColor: MutableIntState) : () -> Unit {
    override fun invoke() { subColor.intValue = ci; Svc.prefs.subColor = ci }
}
