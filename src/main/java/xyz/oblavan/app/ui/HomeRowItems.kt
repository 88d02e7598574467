/*
 * Fills a LazyRow with one card per title in row.items, keyed by title id, with a null content
 * type for each card.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import xyz.oblavan.app.data.Title

internal class HomeRowItems(private val row: HomeRow, private val openTitle: (Int) -> Unit) {
    fun invoke(scope: LazyListScope) {
        val items: List<Title> = row.items
            // Ids in row.items must be unique, because Compose lazy lists reject duplicate keys.
            scope.items(items.size, ItemKeyAt(TitleIdSelector, items), ItemContentTypeAt(NullContentType, items), { i -> ItemCardContent(items, row, openTitle).invoke(this, i) })
    }
}
