/*
 * Draws one row of the home poster grid: the lazy list passes a row index, the matching
 * pre-grouped list of titles is looked up, and each title becomes a PosterCard laid out left to
 * right. All cards share the same cell value, and tapping a card calls openTitle with that title's
 * id.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.oblavan.app.data.Title

/** items(itemContent) implementation for the [HomeTab] poster grid rows. */
internal class HomeTabGridRow(
val items: List<List<Title>>,
val cell: Dp,
val openTitle: (Int) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or the lookup throws; an empty inner list still draws a
        // padded Row with no cards.
        val row: List<Title> = items[index]
        Row(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (t in row) {
                // Each card gets its own lambda over t, so it opens its own title.
                PosterCard(
                    t,
                    { openTitle(t.id) },
                    cell,
                    showTitle = false,
                )
            }
        }
    }
}
