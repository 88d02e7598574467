/*
 * Draws one title's tags as a horizontally scrolling row of small pill-shaped chips. The row sits
 * 14dp below the previous content, is inset 16dp at both ends, and leaves 8dp between chips. Each
 * chip is plain text with fixed colors and size, so an empty tag list produces an empty row with
 * only its top padding.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.oblavan.app.data.Title

internal class TagRowItem(private val title: Title) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(
            modifier = Modifier.padding(top = 14.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // No key is passed, so chips are keyed by position and duplicate tag strings are
            // allowed.
            items(title.tags) { tag ->
                Text(
                    tag,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFF262628))
                        .padding(horizontal = 13.dp, vertical = 6.dp),
                    color = Color(0xFFE0E0E0), fontSize = 12.sp
                )
            }
        }
    }
}
