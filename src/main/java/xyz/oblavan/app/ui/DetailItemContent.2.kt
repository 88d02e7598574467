/*
 * Renders the action block of a title detail screen as one lazy-list item. It draws a play button,
 * an optional resume progress bar, and a row holding the source picker, the favorite toggle and
 * the movie download button, then an error line and an expandable description with cast. All state
 * arrives through the constructor, and the class itself writes only to expanded and showSheet.
 * Play, favorite and download actions go to playOnClick, toggleFavorite and downloadClick. Because
 * invoke is an extension on LazyItemScope, it can only be called inside a lazy list item block.
 */
package xyz.oblavan.app.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import xyz.oblavan.app.data.Season
import xyz.oblavan.app.data.Source
import xyz.oblavan.app.data.Title
import xyz.oblavan.app.data.TitleDetail
import xyz.oblavan.app.download.movieId

/**
 * Bundles the inputs for one render. The MutableState fields are shared with the caller, so a
 * write here recomposes every reader of that state.
 */
private class DetailItemContent(
    private val title: Title,
    private val seasons: List<Season>,
    private val hasProgress: Boolean,
    private val resume: Float?,
    private val expanded: MutableState<Boolean>,
    private val openPlayer: () -> Unit,
    private val ctx: Context,
    private val srcList: MutableState<List<Source>>,
    private val showSheet: MutableState<Boolean>,
    private val effLabel: String,
    private val favs: State<Set<Int>>,
    private val askNotif: () -> Unit,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val detail: MutableState<TitleDetail?>
) {
    /**
     * Builds a single Column from the current values. Compose recomposes it whenever srcList,
     * favs, error, detail or expanded changes.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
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
                    .clickable(enabled = canPlay) { playOnClick(title, openPlayer, seasons, ctx) },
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
                if (srcList.value.isNotEmpty()) {
                    // Tapping only sets showSheet to true. Nothing in this class sets it back to
                    // false.
                    Row(
                        Modifier.weight(1f).height(48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFF2A2A2E))
                            .clickable { showSheet.value = true }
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
                val inList = favs.value.contains(title.id)
                Box(
                    Modifier.size(48.dp).clip(CircleShape)
                        .background(if (inList) Color(0xFF1E3A26) else Color(0xFF2A2A2E))
                        .clickable { toggleFavorite(title) },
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
                        // downloadClick runs during composition to build the click handler,
                        // receiving title, askNotif, scope and ctx. DlButton gets an id derived
                        // from title.id through movieId.
                        DlButton(movieId(title.id),
                            downloadClick(title, askNotif, scope, ctx))
                    }
                }
            }

            // Hata
            if (error.value != null && detail.value == null) {
                // The error is shown only while detail is still null, so a stale error hides once
                // details have loaded.
                Text(error.value ?: "", color = Color(0xFFFFC15C), fontSize = 13.sp,
                    modifier = Modifier.padding(top = 12.dp))
            }

            // AÇIKLAMA + OYUNCULAR
            if (title.desc.isNotBlank()) {
                // The description is collapsed to four lines. Tapping the text itself also toggles
                // expanded.
                Text(
                    title.desc,
                    color = Color(0xFFD8D8D8), fontSize = 14.sp, lineHeight = 21.sp,
                    maxLines = if (expanded.value) Int.MAX_VALUE else 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 16.dp).clickable { expanded.value = !expanded.value }
                )
                // The "Devamını oku" link appears only for descriptions longer than 160
                // characters. A shorter text that still wraps past four lines is ellipsized
                // without a link, but it can still be expanded by tapping the text.
                if (title.desc.length > 160) {
                    Text(if (expanded.value) "Daha az" else "Devamını oku",
                        color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 4.dp).clickable { expanded.value = !expanded.value })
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
