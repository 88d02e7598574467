/*
 * Draws a horizontally scrolling row of pill-shaped tag chips and keeps the chosen tag in the
 * shared tagState, which other code can read. Tapping a chip writes to that state, and the change
 * recomposes the row with the new highlight.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HomeTabTagRowItem(
    private val tags: List<String>,
    private val tagState: MutableState<String>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        LazyRow(
            modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                items(tags.size) { idx ->
                    val s = tags[idx]
                    // Selection is by string equality, so duplicate tags in the list highlight
                    // together, and a stored value that matches no chip leaves every chip
                    // unselected.
                    val sel = s == tagState.value
                    // Clip comes before background so the fill takes the pill shape from
                    // RoundedCornerShape(50), and padding sits inside clickable so the whole chip
                    // takes taps. Tapping the selected chip writes an empty string and tapping any
                    // other chip writes its text, so the state holds at most one tag.
                    Text(
                        text = s,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(
                            if (sel) red else Color(0xCC282828),
                        ).border(
                            width = 1.dp,
                            color = if (sel) red else Color(0x33FFFFFF),
                            shape = RoundedCornerShape(50),
                        ).clickable (
                            onClick = { tagState.value =
                                if (sel) "" else s
                            },
                        ).padding(
                            horizontal = 16.dp,
                            vertical = 9.dp,
                        ),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            },
        )
    }
}
