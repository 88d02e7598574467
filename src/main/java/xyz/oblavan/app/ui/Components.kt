/*
 * Shared Compose pieces for title lists and downloads: a byte-size formatter, a ribbon badge
 * picked from a title's flags, a poster card that stacks image, badge and an optional progress
 * bar, and a download button. The poster card places the badge over the image. The download button
 * reads the per-content map from Dl.states on every recomposition. It sends a tap either to the
 * caller's onStart or to a confirmation dialog whose confirm button calls Downloads.remove for the
 * same contentId.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Title
import xyz.oblavan.app.download.Dl
import xyz.oblavan.app.download.DlState
import xyz.oblavan.app.download.Downloads

// Monochrome download glyph (arrow over a bar), tinted by the caller.
val DownloadIcon: ImageVector = ImageVector.Builder(
    name = "Download", defaultWidth = 24.dp, defaultHeight = 24.dp,
    viewportWidth = 24f, viewportHeight = 24f
).addPath(
    pathData = addPathNodes("M19 9h-4V3H9v6H5l7 7 7-7zM5 18v2h14v-2H5z"),
    fill = SolidColor(Color.Black)
).build()

/**
 * KB uses integer division, so 1536 bytes shows "1 KB" and anything under 1024 shows "0 KB". MB
 * and GB round through String.format in the default locale, so 1572864 gives "2 MB" and 1610612736
 * gives "1.50 GB", or "1,50 GB" with a comma decimal separator.
 */
fun fmtBytes(b: Long): String = when {
    b < 1024 * 1024 -> "${b / 1024} KB"
    b < 1024L * 1024 * 1024 -> "${"%.0f".format(b / 1048576.0)} MB"
    else -> "${"%.2f".format(b / 1073741824.0)} GB"
}

// "YENİ" / "YAKINDA" style ribbon; draws nothing when the title has no badge.
@Composable
fun TitleBadge(t: Title, modifier: Modifier = Modifier) {
    // Branch order is the priority: soon beats every seasonBadge, then badge 2, 3, 1, then isNew.
    // A title with soon=true and seasonBadge=1 shows only "YAKINDA". The else branch returns from
    // the composable before anything is emitted.
    val (label, sub, brush) = when {
        t.soon -> Triple(
            "YAKINDA", t.soonText, Brush.linearGradient(listOf(Color(0xFFF5B301), Color(0xFFFF7A00)))
        )
        t.seasonBadge == 2 -> Triple(
            "YENİ SEZON ÇOK YAKINDA", t.seasonText, Brush.linearGradient(listOf(Color(0xFF8B5CF6), Color(0xFF6366F1)))
        )
        t.seasonBadge == 3 -> Triple(
            "YENİ BÖLÜMLER", "", Brush.linearGradient(listOf(Color(0xFF22C55E), Color(0xFF16A34A)))
        )
        t.seasonBadge == 1 -> Triple(
            "YENİ SEZON", "", Brush.linearGradient(listOf(Color(0xFF8B5CF6), Color(0xFF6366F1)))
        )
        t.isNew -> Triple("YENİ", "", Brush.linearGradient(listOf(red, red)))
        else -> return
    }
    // Only the amber "soon" gradient gets dark text; every other ribbon uses white text.
    val yak = t.soon
    Column(
        modifier
            .padding(6.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(brush)
            .padding(horizontal = 6.dp, vertical = 3.dp),
    ) {
        Text(
            label, color = if (yak) Color(0xFF111111) else Color.White,
            fontSize = 8.5.sp, fontWeight = FontWeight.Black, lineHeight = 10.sp,
        )
        // Only the soon and seasonBadge 2 branches can supply a subtitle, and a blank soonText or
        // seasonText drops the second line.
        if (sub.isNotBlank()) {
            Text(
                sub, color = Color(if (yak) 0xCC111111 else 0xE6FFFFFF),
                fontSize = 8.sp, lineHeight = 9.sp,
            )
        }
    }
}

// `progress` draws a slim bar along the poster bottom when it is above zero.
@Composable
fun PosterCard(t: Title, onClick: () -> Unit, width: Dp = 118.dp, progress: Float? = null, showTitle: Boolean = true) {
    // Height follows from the 2:3 aspect ratio, so the default 118dp width gives a 177dp poster
    // plus the optional title below.
    Column(Modifier.width(width).clickable(onClick = onClick)) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // The image fills the same 2:3 box and Crop trims any overflow. The surfaceVariant
            // background shows until it loads or if it never does.
            AsyncImage(
                model = Svc.api.img(t.poster, 480),
                contentDescription = t.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f)
            )
            // Declared after the image, so it draws on top of it in the top-left corner.
            TitleBadge(t, Modifier.align(Alignment.TopStart))
            // Null or zero hides the bar, so unstarted titles show no empty track.
            if (progress != null && progress > 0f) {
                LinearProgressIndicator(
                    progress = progress, color = red, trackColor = Color(0x66000000),
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp),
                )
            }
        }
        if (showTitle) {
            Text(
                t.title,
                color = Color(0xFFD0D0D0),
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 5.dp)
            )
        }
    }
}

// Download toggle for contentId: starts or retries, otherwise asks before cancelling or deleting.
@Composable
fun DlButton(contentId: String, onStart: () -> Unit) {
    // A null entry means this contentId has no download record, which is the "not downloaded"
    // case.
    val st = Dl.states.collectAsState().value[contentId]
    val ctx = LocalContext.current
    var confirm by remember { mutableStateOf(false) }   // delete OR cancel-in-flight -- both destroy bytes, ask first
    Box(
        Modifier.size(44.dp).clip(CircleShape).clickable {
            // A missing or failed state goes straight to onStart, to start or retry. An active or
            // completed download opens the confirmation dialog instead.
            if (st != null && !st.failed) confirm = true else onStart()
        },
        contentAlignment = Alignment.Center
    ) {
        // completed is tested before failed, so a state with both flags set shows the check mark.
        when {
            st == null -> Icon(DownloadIcon, "İndir", tint = Color.White, modifier = Modifier.size(24.dp))
            st.completed -> Icon(Icons.Default.Check, "İndirildi", tint = green, modifier = Modifier.size(24.dp))
            st.failed -> Icon(Icons.Default.Refresh, "Tekrar dene", tint = red, modifier = Modifier.size(24.dp))
            else -> {
                // known size -> determinate ring; live but size still unknown -> track-less spinner.
                if (st.percent >= 0) {
                    // The lower bound keeps a visible sliver at the start: 0% draws as 0.03, 50%
                    // as 0.5, and anything over 100% is capped at a full ring.
                    CircularProgressIndicator(
                        progress = (st.percent / 100f).coerceIn(0.03f, 1f),
                        modifier = Modifier.size(28.dp), color = red, strokeWidth = 3.dp,
                        trackColor = Color(0x33FFFFFF)
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp), color = red, strokeWidth = 3.dp
                    )
                }
                // Drawn over the ring in the centred box, marking that a tap here leads to
                // cancelling.
                Icon(Icons.Default.Close, "İptal", tint = Color.White, modifier = Modifier.size(12.dp))
            }
        }
    }
    if (confirm) {
        // st is re-read on each recomposition, so if the download finishes while the dialog is
        // open, the wording switches from cancel to delete. Both choices call the same
        // Downloads.remove.
        val done = st != null && st.completed
        // Dismissing by tapping outside or pressing "Vazgeç" only closes the dialog. Confirm
        // clears the flag first, then removes the download.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(if (done) "İndirme silinsin mi?" else "İndirme iptal edilsin mi?") },
            text = { Text(if (done) "Cihazdaki kopya silinir; istediğin zaman tekrar indirebilirsin."
                          else "Yarım kalan indirme silinir.") },
            confirmButton = {
                TextButton({ confirm = false; Downloads.remove(ctx, contentId) }) {
                    // The button label follows the same done flag as the title and text, so all
                    // three wording choices stay in step.
                    Text(if (done) "Sil" else "İptal et", color = red)
                }
            },
            dismissButton = { TextButton({ confirm = false }) { Text("Vazgeç") } },
        )
    }
}
