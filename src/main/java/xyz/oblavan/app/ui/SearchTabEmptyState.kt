/*
 * Renders the search grid's no-results cell: a search icon, a bold headline and a hint line
 * stacked and centered horizontally. The headline depends only on the query state. A non-blank
 * query is trimmed and quoted into a no-results message, so "  dune " shows as “dune”. A blank or
 * whitespace-only query gives a message about the filters instead.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Grid item shown when the search yields no titles.
@Composable
internal fun LazyGridItemScope.SearchEmptyState(
    q: MutableState<String>,
) {
    // Reading q.value inside this content makes the cell recompose when the query changes.
    // fillMaxWidth lets CenterHorizontally center across the whole item width, and the 48 dp top
    // padding pushes the block down from the grid's top.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = muted,
            )
            val s = if (q.value.isNotBlank()) {
                "“${q.value.trim()}” için sonuç bulunamadı"
            } else {
                "Bu filtrelere uyan içerik yok"
            }
            Text(
                text = s,
                modifier = Modifier.padding(top = 12.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Yazımı kontrol et ya da filtreleri gevşet.",
                modifier = Modifier.padding(top = 4.dp),
                color = muted,
                fontSize = 13.sp,
            )
        },
    )
}
