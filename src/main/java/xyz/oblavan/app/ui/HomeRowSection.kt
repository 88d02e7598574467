/*
 * Composes one home row as a column with its name above its content. Kind 3 rows pass row.series,
 * the data list and openSeries to SeriesRail. Every other kind builds a LazyRow filled by
 * HomeRowItems.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.oblavan.app.data.Title

// One home row: its title, then either the series rail or a horizontal list of cards
internal class HomeRowSection(
    private val row: HomeRow,
    private val data: List<Title>,
    private val openSeries: (Int) -> Unit,
    private val openTitle: (Int) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // A bottom padding of 22.dp separates this row from the next section.
        Column(Modifier.padding(bottom = 22.dp)) {
            RowTitle(row.name)
            // Only kind 3 reads data; other kinds take their cards from row.items. Kind 2 rows
            // space cards 6.dp apart, all others 8.dp.
            if (row.kind == 3) SeriesRail(row.series, data, openSeries)
            else LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(if (row.kind == 2) 6.dp else 8.dp),
                content = { HomeRowItems(row, openTitle).invoke(this) },
            )
        }
    }
}
