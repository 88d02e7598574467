/*
 * Builds the content for one poster card in a lazy list of series. The returned lambda takes an
 * index into items, picks a poster, and draws a 132 dp wide card at a 2:3 ratio. Tapping the card
 * calls onOpen with that series. Whenever the poster is not blank, it is passed to Svc.api.img
 * with 480.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Seri
import xyz.oblavan.app.data.Title

/**
 * The lambda reads items[i] without a bounds check, so i must be a valid index into items. Both
 * lists are captured when the lambda is created.
 */
internal fun SeriesRailItem(items: List<Seri>, data: List<Title>, onOpen: (Seri) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val s = items[i]
    // A series without its own poster shows the poster of its first title.
    val poster = s.poster.ifBlank { data.firstOrNull { it.id == s.items.firstOrNull() }?.poster ?: "" }
    Box(Modifier.width(132.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(Panel2).clickable { onOpen(s) }) {
        // If the series has no poster and no title in data matches its first item id, the poster
        // is blank. The card then shows only the Panel2 background.
        if (poster.isNotBlank()) AsyncImage(model = Svc.api.img(poster, 480), contentDescription = s.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // The gradient stays transparent over the top half and darkens toward the bottom, where
        // the name and count sit.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.5f to Color.Transparent, 1f to Color(0xDD000000))))
        Column(Modifier.align(Alignment.BottomStart).padding(8.dp)) {
            Text(s.name, fontWeight = FontWeight.Bold, fontSize = 13.sp, lineHeight = 15.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The count is the size of s.items. It includes duplicate ids and ids that have no
            // matching title in data.
            Text("${s.items.size} içerik", fontSize = 10.sp, color = Color(0xFFCCCCCC))
        }
    }
}
