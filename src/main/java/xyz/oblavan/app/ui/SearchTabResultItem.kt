/*
 * Renders one search result cell whose click opens the title, then records the trimmed query as
 * the newest recent search.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import xyz.oblavan.app.data.Title

@Composable
internal fun LazyGridItemScope.RecentAwareResultItem(
    items: List<Title>,
    index: Int,
    q: MutableState<String>,
    openTitle: (Int) -> Unit,
    recents: MutableState<List<String>>,
) {
    val title = items[index]
    // Opening a result also records the current query among the recent searches.
    val onClick = remember(q, openTitle) {
        { opened: Int ->
            openTitle(opened)
            val query = q.value.trim()
            // Removing query before prepending keeps each query once and moves a repeat to the front:
            // recents [a, b] with query b become [b, a].
            if (query.isNotEmpty()) recents.value = listOf(query) + (recents.value - query)
        }
    }
    ResultCell(title, onClick)
}
