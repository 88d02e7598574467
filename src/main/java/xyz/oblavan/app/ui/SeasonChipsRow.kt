/*
 * Renders a horizontally scrolling strip with one pill per season, labelled by the season's number
 * rather than its list position. The selection lives in the caller's MutableIntState as a list
 * index. Each chip compares its own index with that state to pick its colours and font weight. A
 * tap writes the chip's index back, which recomposes the chips that read the old value.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.oblavan.app.data.Season

/**
 * Yatay sezon seçici (chip listesi).
 * Seçili sezon beyaz dolgulu.
 */
@Composable
fun LazyItemScope.seasonChipsRow(
    seasons: List<Season>,
    seasonIdx: MutableIntState,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips are tied to positions: for seasons numbered 1, 2, 3, index 0 highlights the chip
        // labelled Sezon 1. An index outside 0 until seasons.size leaves every chip unselected.
        items(seasons.size) { i ->
            val sel = seasonIdx.intValue == i
            Text(
                "Sezon ${seasons[i].number}",
                color = if (sel) Color.Black else Color.White,
                fontSize = 14.sp,
                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (sel) Color.White else Color(0xFF2A2A2E))
                    .clickable { seasonIdx.intValue = i }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}
