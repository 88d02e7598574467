/*
 * Wipes the persisted recent searches, then empties the shown list so the UI updates at once.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import xyz.oblavan.app.Svc

internal class ClearRecents(
    private val recentsState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        Svc.prefs.putStr("recent_search", "")
        recentsState.value = emptyList()
    }
}
