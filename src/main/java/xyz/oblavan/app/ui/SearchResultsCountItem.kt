/*
 * Wraps a results list and, when invoked inside a grid item, shows its size as a small muted
 * label; three results give "3 sonuç".
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import xyz.oblavan.app.data.Title

private class SearchResultsCountItem(private val results: List<Title>) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        Text("" + results.size + " sonuç", color = Muted, fontSize = 13.sp)
    }
}
