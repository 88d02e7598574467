/*
 * Wraps an open-title callback so that a non-blank query is recorded before navigation.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

// Bir yapımı açmak güncel aramayı da son aramalara kaydeder.
internal class RecentOpen(
    private val openTitle: (Int) -> Unit,
    private val qState: MutableState<String>,
    private val recentsState: MutableState<List<String>>,
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        if (qState.value.isNotBlank()) {
            saveRecent(qState.value)
            // Re-reads the list through recent() so the UI shows what saveRecent stored.
            recentsState.value = recent()
        }
        openTitle(id)
    }
}
