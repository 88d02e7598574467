/*
 * Renders the genre pill at index i of items, wiring it to the shared tag state.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SearchTagItem(
    private val items: List<String>,
    private val tagState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val g = items[i]
        // Selected when its text equals the stored tag; repeated genres in items would light up
        // together.
        FilterPill(g, g == tagState.value, true, onClick = TagToggleClick(g, tagState))
    }
}
