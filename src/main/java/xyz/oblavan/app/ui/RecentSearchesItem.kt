/*
 * Renders the recent-searches block as one grid item: a bold header with a clear action, then a
 * horizontally scrolling row of pills. Both state holders come from the caller. Tapping a pill
 * writes the query, and clearing wipes the stored and the shown recents, so the caller sees each change through
 * its own state.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Son aramalar: başlık + Temizle butonu + chip satırı. */
@Composable
internal fun LazyGridItemScope.RecentSearchesItem(
    qState: MutableState<String>,
    recentsState: MutableState<List<String>>,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Son aramalar", modifier = Modifier.weight(1f),
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
            // The click handler is remembered with no keys, so it keeps the recentsState it first
            // captured. ClearRecents wipes the stored list and empties the shown one.
            Text(
                "Temizle",
                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = remember { ClearRecents(recentsState) })
                    .padding(6.dp),
                color = Muted, fontSize = 13.sp,
            )
        }
        LazyRow(
            modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Reading the list once means the pill count and the indexed lookups below come from
            // the same list object, so an index cannot go out of range.
            val recents = recentsState.value
            // The pill's click lambda is remembered with qState and s as keys, so a new lambda is
            // made only when the pill's text or the query holder changes.
            items(recents.size) { i ->
                val s = recents[i]
                // Tapping a recent search puts it back into the query
                FilterPill(s, false, true, remember(qState, s) { RecentPick(s, qState) })
            }
        }
    }
}
