/*
 * Stores the subtitle color in the Compose state and in the saved preferences.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import xyz.oblavan.app.Svc

internal class SetSubColor(private val color: Int, private val subColor: MutableIntState) : () -> Unit {
    override fun invoke() { subColor.intValue = color; Svc.prefs.subColor = color }
}
