/*
 * Draws the top block of a title's detail list as one lazy-list item. It stacks three layers: a
 * 16:9 banner image (or a plain panel), a gradient fade over it, and a row holding the poster and
 * text details, which starts 64dp above the banner's bottom edge. All sizes come from the
 * available width, so the layout scales with the screen. Every piece of text and every badge is
 * hidden when its field is blank.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Title

private class DetailItemContent(private val title: Title) {

    @Composable
    fun LazyItemScope.Content() {
        // BoxWithConstraints supplies maxWidth for the size math. Its children overlap, and each
        // later child draws on top, so the order banner, fade, row matters.
        BoxWithConstraints(Modifier.fillMaxWidth()) {

            // banner 16:9, poster genişliği ekranın %31'i
            val bannerH: Dp = maxWidth * 9f / 16f
            // Example at 360dp wide: the banner is 202.5dp tall, the poster is 111.6dp wide, and
            // with a 2:3 ratio the poster is 167.4dp tall.
            val posterW: Dp = maxWidth * 0.31f

            // listThumb boşsa thumb kullanılır; ikisi de boşsa düz panel
            val bannerRaw = title.listThumb.ifBlank { title.thumb }
            if (bannerRaw.isNotBlank()) {
                // Crop fills the fixed banner height without letterboxing, trimming the edges when
                // the image's ratio differs.
                AsyncImage(
                    model = Svc.api.img(bannerRaw, 1080),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(bannerH),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The placeholder keeps the same height as the banner, so the poster row's bannerH
                // - 64dp offset still lines up.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(bannerH)
                        .background(panel2)
                )
            }
            // fade
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(bannerH)
                    .background(
                        Brush.verticalGradient(
                            0f to Color(0x99000000),
                            0.35f to Color.Transparent,
                            0.7f to Color(0x8C141414),
                            1f to bg
                        )
                    )
            )
            // poster satırı banner'ın alt kısmına 64dp biner
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = bannerH - 64.dp, end = 16.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Width is fixed and height follows from aspectRatio. At 360dp the row starts at
                // 138.5dp, so 64dp of the poster sits on the banner and 103.4dp hangs below it.
                // The panel background shows through while the image loads or if it fails, and
                // clip runs first so the panel's corners are rounded too.
                AsyncImage(
                    model = Svc.api.img(title.poster, 480),
                    contentDescription = title.title,
                    modifier = Modifier
                        .width(posterW)
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(panel2),
                    contentScale = ContentScale.Crop
                )
                // weight(1f) gives the text column the width left over after the poster and
                // padding. The row's Bottom alignment keeps a shorter column flush with the
                // poster's bottom.
                Column(
                    Modifier
                        .weight(1f)
                        .padding(start = 14.dp)
                ) {
                    // Long titles stop at three lines and end with an ellipsis.
                    Text(
                        title.title, fontSize = 22.sp, fontWeight = FontWeight.Black,
                        lineHeight = 26.sp, overflow = TextOverflow.Ellipsis, maxLines = 3
                    )
                    // Blank parts are dropped before joining, so no separator is left dangling.
                    // For example, type "Film" with a blank year gives just "Film", and two blanks
                    // give an empty string.
                    val meta = listOf(title.typeLabel, title.year).filter { it.isNotBlank() }.joinToString("  •  ")
                    Text(meta, color = Color(0xFFBBBBBB), fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp))
                    // spacedBy puts gaps only between the badges that are actually shown, so
                    // missing fields leave no empty space.
                    Row(
                        Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (title.imdb.isNotBlank()) {
                            Text("★ ${title.imdb}", color = Color(0xFFF5C518),
                                fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        if (title.time.isNotBlank()) {
                            Text(title.time, color = Color(0xFFD0D0D0), fontSize = 13.sp)
                        }
                        // The quality text is uppercased for the chip, so "hd" shows as "HD".
                        if (title.quality.isNotBlank()) Chip(title.quality.uppercase())
                        if (title.dubbed) Chip("Dublaj")
                    }
                }
            }
        }
    }
}
