/*
 * Sets the subtitle edge index i in the UI state and saves it to preferences.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import xyz.oblavan.app.Svc

internal class SetSubEdge(private val i: Int, private val subEdge: MutableIntState) : () -> Unit {
    override fun invoke() { subEdge.intValue = i; Svc.prefs.subEdge = i }
}
