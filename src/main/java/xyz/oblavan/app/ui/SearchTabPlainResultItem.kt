/*
 * Renders the title at index as a result cell. The click only calls openTitle and leaves recent
 * searches unchanged.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import xyz.oblavan.app.data.Title

@Composable
internal fun LazyGridItemScope.PlainResultItem(
    items: List<Title>,
    index: Int,
    openTitle: (Int) -> Unit,
) {
    // An index outside items throws before ResultCell is reached.
    ResultCell(items[index], openTitle)
}
