/*
 * Shows one series, chosen by id, as a scrolling page with a banner header, an optional
 * description and a three-column poster grid. A LaunchedEffect looks up the series in the
 * collections list and writes the result into series or notFound. Those two states choose between
 * a spinner, a not-found message and the list. The series' item ids are resolved against a cached
 * catalog to build the grid. The back button is declared last in the outer Box, so it is drawn
 * above whichever state is showing.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Seri
import xyz.oblavan.app.data.Title

/**
 * back is called by the overlay button, and openTitle receives the id of the tapped poster.
 */
@Composable
fun SeriesScreen(
    id: Int,
    back: () -> Unit,
    openTitle: (Int) -> Unit,
) {
    // Remembered with no keys, so the catalog is read once for the life of this composition and is
    // not read again when id changes.
    val cached = remember { Svc.api.cachedCatalog() }
    // A null value means either still loading or not found, and notFound tells the two apart for
    // the branch at the top of the Box.
    var series by remember(id) { mutableStateOf<Seri?>(null) }
    var notFound by remember(id) { mutableStateOf(false) }

    // Keyed on id, so a new id cancels the running lookup and starts a new one.
    LaunchedEffect(id) {
        try {
            // Scans the whole collections result, and firstOrNull keeps the first match if ids
            // repeat.
            series = Svc.api.collections().firstOrNull { it.id == id }
            if (series == null) notFound = true
        } catch (_: Exception) {
            // Any exception from the lookup is shown the same way as a missing id.
            notFound = true
        }
    }

    // Serideki icerikleri katalogdaki basliklarla eslestir.
    val items = remember(series, cached) {
        // Each item id is converted with toInt and matched against the catalog. mapNotNull drops
        // ids with no catalog entry, so the list keeps the series order but can be shorter than
        // the series. The list is empty while series is null.
        series?.items?.mapNotNull { tid -> cached.firstOrNull { it.id == tid.toInt() } }.orEmpty()
    }
    val screenW = LocalConfiguration.current.screenWidthDp
    // Three cells share the width left after 16dp side padding on each side and two 8dp gaps, 48dp
    // in all. For example, a 360dp screen gives (360 - 48) / 3 = 104dp, and integer division drops
    // any remainder.
    val cellW = ((screenW - 48) / 3).dp

    Box(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
        // The delegated state is copied into a local so the null check smart-casts.
        val s = series
        if (s == null) {
            if (notFound) Text("Seri bulunamadı", Modifier.align(Alignment.Center), color = muted)
            else CircularProgressIndicator(Modifier.align(Alignment.Center), color = red)
        } else {
            // A blank series banner falls back to the first resolved item's thumb. If that is also
            // missing, the path is empty and no banner image is drawn.
            val bannerPath = s.banner.ifBlank { items.firstOrNull()?.thumb.orEmpty() }
            val posterPath = s.poster.ifBlank { items.firstOrNull()?.poster.orEmpty() }
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp)) {
                item {
                    Box(Modifier.fillMaxWidth().aspectRatio(0.9f), contentAlignment = Alignment.TopStart) {
                        if (bannerPath.isNotBlank()) {
                            AsyncImage(
                                model = Svc.api.img(bannerPath, 1080),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                        // The overlay darkens the top behind the back button and fades the bottom
                        // into bg, so the title stays readable and the header blends into the
                        // list.
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.verticalGradient(
                                        0f to Color.Black.copy(alpha = 0.60f),
                                        0.25f to Color.Transparent,
                                        0.45f to Color(0x33141414),
                                        0.72f to Color(0xCC141414),
                                        0.90f to Color(0xF2141414),
                                        1f to bg,
                                    )
                                )
                        )
                        Row(
                            Modifier.align(Alignment.BottomStart).padding(16.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            if (posterPath.isNotBlank()) {
                                AsyncImage(
                                    model = Svc.api.img(posterPath, 480),
                                    contentDescription = null,
                                    modifier = Modifier.width(112.dp).aspectRatio(2f / 3f)
                                        .clip(RoundedCornerShape(8.dp)).background(panel2),
                                    contentScale = ContentScale.Crop
                                )
                            }
                            // The start padding applies only when a poster is drawn, so without
                            // one the text lines up with the row's edge.
                            Column(
                                Modifier.weight(1f).padding(start = if (posterPath.isNotBlank()) 14.dp else 0.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    s.name,
                                    fontSize = 26.sp,
                                    fontWeight = FontWeight.Black,
                                    lineHeight = 29.sp,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // This counts only the titles found in the catalog, not the raw
                                // length of the series list.
                                Text(
                                    "${items.size} içerik",
                                    color = Color(0xFFD0D0D0),
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(top = 4.dp)
                                )
                            }
                        }
                    }
                }
                // A blank description adds no list item, so no empty padded gap is left.
                if (s.desc.isNotBlank()) {
                    item {
                        Text(
                            s.desc,
                            color = Color(0xFFD8D8D8),
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp)
                        )
                    }
                }
                item {
                    Spacer(Modifier.height(4.dp))
                }
                // chunked(3) can leave a last row of one or two cards. Because every card has the
                // fixed width cellW, those cards stay left-aligned instead of stretching.
                items(items.chunked(3)) { row ->
                    Row(Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { t -> PosterCard(t, { openTitle(t.id) }, cellW, showTitle = true) }
                    }
                }
            }
        }

        // Geri butonu, icerigin uzerinde
        Box(
            Modifier.padding(start = 8.dp, top = 10.dp).size(40.dp).clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = back)
                .align(Alignment.TopStart),
            contentAlignment = Alignment.Center
        ) {
            // "Geri" is the icon's content description for accessibility services.
            Icon(Icons.Default.ArrowBack, "Geri", tint = Color.White)
        }
    }
}
