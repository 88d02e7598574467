/*
 * Draws the top block of a title's detail list as one lazy-list item. It stacks three layers: a
 * 16:9 banner image (or a plain panel), a gradient fade over it, and a row holding the poster and
 * text details, which starts 64dp above the banner's bottom edge. All sizes come from the
 * available width, so the layout scales with the screen. Every piece of text and every badge is
 * hidden when its field is blank.
 *
 * The same class also renders the action block below it as a second lazy-list item. It draws a
 * play button, an optional resume progress bar, and a row holding the source picker, the favorite
 * toggle and the movie download button, then an error line and an expandable description with
 * cast. All state arrives through invoke's parameters, and the block changes it only through
 * onExpand and showSheet. Play, favorite and download actions go to onPlay, ToggleFavoriteAction
 * and StartDownloadAction. Because both renderers are extensions on LazyItemScope, they can only be
 * called inside a lazy list item block; DetailHero and DetailActions do that for DetailScreen.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import kotlinx.coroutines.CoroutineScope
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Season
import xyz.oblavan.app.data.Source
import xyz.oblavan.app.data.Title
import xyz.oblavan.app.data.TitleDetail
import xyz.oblavan.app.download.movieContentId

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

    /**
     * Builds a single Column from the current values. Compose recomposes it whenever srcList,
     * favs, error, detail or expanded changes.
     */
    @Composable
    operator fun LazyItemScope.invoke(
        seasons: List<Season>,
        hasProgress: Boolean,
        resume: Float?,
        expanded: Boolean,
        onExpand: (Boolean) -> Unit,
        onPlay: () -> Unit,
        ctx: Context,
        srcList: List<Source>,
        showSheet: () -> Unit,
        effLabel: String,
        favs: Set<Int>,
        askNotif: () -> Unit,
        scope: CoroutineScope,
        error: String?,
        detail: TitleDetail?
    ) {
        // ── Tek sütun: oynat → kaynak → açıklama
        Column(Modifier.padding(horizontal = 16.dp).padding(top = 18.dp)) {

            // OYNAT + DEVAM
            val canPlay = title.playable && (title.isMovie || seasons.isNotEmpty())
            // canPlay needs a playable title that is either a movie or has at least one season.
            // For example, a playable series with an empty seasons list stays grey, shows
            // "Yakında", and ignores taps because clickable is disabled.
            Row(
                Modifier.fillMaxWidth().height(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (canPlay) Color.White else Color(0xFF3A3A3E))
                    .clickable(enabled = canPlay) { onPlay() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Icon(
                    Icons.Filled.PlayArrow, null,
                    tint = if (canPlay) Color.Black else muted,
                    modifier = Modifier.size(28.dp)
                )
                // Label priority: an unplayable title always shows "Yakında". Otherwise
                // hasProgress chooses the resume text over plain "Oynat".
                Text(
                    if (!canPlay) "Yakında" else
                        if (hasProgress) "Kaldığın Yerden Devam Et" else "Oynat",
                    color = if (canPlay) Color.Black else muted,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
            if (hasProgress) {
                // Only hasProgress decides whether the bar appears. A null resume falls back to
                // 0f, so the bar is then drawn empty.
                LinearProgressIndicator(
                    progress = resume ?: 0f,
                    color = red, trackColor = Color(0xFF2A2A2E),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(3.dp)
                )
            }

            // Kaynak satırı: kaynak seçici + liste + indirme
            Row(Modifier.padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // With no sources, a weighted Spacer takes the picker's place, which keeps the
                // favorite and download buttons pushed to the right edge.
                if (srcList.isNotEmpty()) {
                    // Tapping only calls showSheet. Nothing in this class closes the sheet again.
                    Row(
                        Modifier.weight(1f).height(48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFF2A2A2E))
                            .clickable { showSheet() }
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Kaynak", color = muted, fontSize = 13.sp)
                        // effLabel takes the width left after "Kaynak" and is cut to one
                        // ellipsized line.
                        Text(effLabel, fontWeight = FontWeight.Bold,
                            fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 8.dp).weight(1f))
                        Icon(Icons.Filled.KeyboardArrowDown, null, tint = Color.White)
                    }
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // Membership is checked by title id. The icon, colours and content description
                // change only when favs itself changes, not directly on the click.
                val inList = favs.contains(title.id)
                Box(
                    Modifier.size(48.dp).clip(CircleShape)
                        .background(if (inList) Color(0xFF1E3A26) else Color(0xFF2A2A2E))
                        .clickable(onClick = ToggleFavoriteAction(title)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(if (inList) Icons.Filled.Check else Icons.Filled.Add,
                        if (inList) "Listemden çıkar" else "Listeme ekle",
                        tint = if (inList) green else Color.White)
                }
                // The download button appears only for playable movies. Series never show it here.
                if (title.isMovie && title.playable) {
                    Box(
                        Modifier.size(48.dp).clip(CircleShape)
                            .background(Color(0xFF2A2A2E)),
                        contentAlignment = Alignment.Center
                    ) {
                        // StartDownloadAction is built during composition as the click handler,
                        // receiving title, askNotif, scope and ctx. DlButton gets an id derived
                        // from title.id through movieContentId.
                        DlButton(movieContentId(title.id),
                            StartDownloadAction(title, askNotif, scope, ctx))
                    }
                }
            }

            // Hata
            if (error != null && detail == null) {
                // The error is shown only while detail is still null, so a stale error hides once
                // details have loaded.
                Text(error, color = Color(0xFFFFC15C), fontSize = 13.sp,
                    modifier = Modifier.padding(top = 12.dp))
            }

            // AÇIKLAMA + OYUNCULAR
            if (title.desc.isNotBlank()) {
                // The description is collapsed to four lines. Tapping the text itself also toggles
                // expanded.
                Text(
                    title.desc,
                    color = Color(0xFFD8D8D8), fontSize = 14.sp, lineHeight = 21.sp,
                    maxLines = if (expanded) Int.MAX_VALUE else 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 16.dp).clickable { onExpand(!expanded) }
                )
                // The "Devamını oku" link appears only for descriptions longer than 160
                // characters. A shorter text that still wraps past four lines is ellipsized
                // without a link, but it can still be expanded by tapping the text.
                if (title.desc.length > 160) {
                    Text(if (expanded) "Daha az" else "Devamını oku",
                        color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 4.dp).clickable { onExpand(!expanded) })
                }
            }
            // The cast is shown as one prefixed line, and only when it is not blank.
            if (title.cast.isNotBlank()) {
                Text("Oyuncular: ${title.cast}", color = muted, fontSize = 12.sp, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 10.dp))
            }
        }
    }
}

/** Detay sayfasının üst bloğu: banner, poster, başlık ve künye. */
@Composable
fun LazyItemScope.DetailHero(t: Title) = with(DetailItemContent(t)) { Content() }

/** Oynat/devam, kaynak, liste ve indirme düğmeleri, açıklama ve oyuncular. */
@Composable
fun LazyItemScope.DetailActions(
    t: Title,
    seasons: List<Season>,
    continueWatching: Boolean,
    resume: Float?,
    synOpen: Boolean,
    onToggleSyn: (Boolean) -> Unit,
    ctx: Context,
    sources: List<Source>,
    showSourceSheet: () -> Unit,
    activeSource: String,
    favIds: Set<Int>,
    askNotif: () -> Unit,
    scope: CoroutineScope,
    loadError: String?,
    detail: TitleDetail?,
    onPlay: () -> Unit,
) = with(DetailItemContent(t)) {
    invoke(seasons, continueWatching, resume, synOpen, onToggleSyn, onPlay, ctx, sources,
        showSourceSheet, activeSource, favIds, askNotif, scope, loadError, detail)
}
