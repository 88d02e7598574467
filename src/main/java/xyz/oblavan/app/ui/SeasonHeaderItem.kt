/*
 * Draws the heading row above an episode list inside a lazy list. A bold label fills the free
 * width, and a pill-shaped icon-and-label control sits at the end. The row holds no state. A tap
 * hands the title, the season and the caller's notification callback, coroutine scope and context
 * to DownloadSeasonAction, which queues the season's playable episodes.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import xyz.oblavan.app.data.Season
import xyz.oblavan.app.data.Title

/**
 * "Bölümler" başlığı + "Sezonu indir" butonu.
 */
@Composable
fun LazyItemScope.seasonHeaderItem(
    title: Title,
    season: Season,
    askNotif: () -> Unit,
    scope: CoroutineScope,
    ctx: Context,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 8.dp, top = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take all the leftover width, which pushes the download control
        // against the end padding.
        Text("Bölümler", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // Clipping comes before clickable so the ripple follows the fully rounded pill. The
        // padding comes after clickable so the whole padded area responds to taps.
        Row(
            modifier = Modifier.clip(RoundedCornerShape(50))
                .clickable(onClick = DownloadSeasonAction(title, season, askNotif, scope, ctx))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(DownloadIcon, null, Modifier.size(18.dp), tint = Color.White)
            Text("Sezonu indir", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 6.dp))
        }
    }
}
