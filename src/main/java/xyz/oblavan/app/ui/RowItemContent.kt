/*
 * Renders one inner list of titles as a horizontal row of PosterCards, each sized by cell and
 * opening its title by id when tapped.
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

/** Composes a single poster row in the detail screen. */
class RowItemContent(
    private val items: List<List<Title>>,
    private val cell: Dp,
    private val openTitle: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index selects one inner list, and an empty inner list gives an empty padded Row.
        val list = items[index]
        // There is 16dp horizontal padding, 8dp below each row and 8dp gaps between cards.
        Row(
            modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            list.forEach { title ->
                PosterCard(title, { openTitle(title.id) }, cell, null, false)
            }
        }
    }
}
