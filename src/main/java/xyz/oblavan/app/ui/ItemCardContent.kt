/*
 * Composes the card at one index of a home row, choosing the card style from row.kind and making
 * every click open that title's id.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import xyz.oblavan.app.data.Title

class ItemCardContent(private val items: List<Title>, private val row: HomeRow, private val openTitle: (Int) -> Unit) {
    @Composable fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index]
            // For kind 1, a null from latestFraction(t.id) becomes 0f progress; any kind other
            // than 1 or 2 gets a 118.dp poster with showTitle false.
            when (row.kind) {
                // ContinueCard: data is `items` (= row.items); onClick → openTitle
                1 -> ContinueCard(t, latestFraction(t.id) ?: 0f, ContinueCardOnClick(openTitle, t))
                2 -> Top10Card(t, Top10CardOnClick(openTitle, t))
                else -> PosterCard(t, PosterCardOnClick(openTitle, t), 118.dp, showTitle = false)
            }
    }
}
