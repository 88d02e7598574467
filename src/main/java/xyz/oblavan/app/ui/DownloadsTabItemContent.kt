/*
 * Draws one downloaded series as a card inside a lazy list. The class is itself a composable
 * function over LazyItemScope that takes an item index. It picks the download group at that index,
 * sorts it, and shows a header with a poster, the episode count, the total size and a play button
 * for the first unfinished episode. Tapping the header works through the shared expanded map,
 * keyed by title id; an open card lists one row per episode and a series-delete action. Byte
 * counts come from the shared download-state map and watch progress from Svc.prefs, while the
 * delete handlers are handed the pendingDelete and deleteLabel states.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.DownloadMeta
import xyz.oblavan.app.download.DlState

/**
 * An instance is invoked as item content with its LazyItemScope and index; every value it reads is
 * injected through the constructor.
 */
internal class DownloadsTabItemContent(
    private val items: List<List<DownloadMeta>>,
    private val expanded: SnapshotStateMap<Int, Boolean>,
    private val states: State<Map<String, DlState>>,
    private val openPlayer: () -> Unit,
    private val pendingDelete: MutableState<List<String>?>,
    private val deleteLabel: MutableState<String?>,
) {
    /**
     * The scope parameter is unused; only the index selects what is drawn, and it must be a valid
     * index into items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val list = items[i]
        // Sorts by season, then by episode, so S1 B2 comes before S2 B1; the play button and the
        // episode rows both use this order.
        val meta = list.sortedWith(compareBy({ it.season }, { it.episode }))
        // Each group must be non-empty, since first() throws on an empty list.
        val titleId = meta.first().titleId
        // A title with no entry in the map counts as collapsed.
        val open = expanded[titleId] == true
        // Episodes with no known state add 0 bytes, so the total counts only tracked downloads.
        val total = meta.sumOf { states.value[it.contentId]?.bytes ?: 0L }
        // Index of the first episode not yet watched to 95%, or 0 if all are
        var firstUnwatched = -1
        for (index in meta.indices) {
            val progress = Svc.prefs.getProgress(meta[index].progKey)
            if (progress == null || progress.fraction < 0.95f) {
                firstUnwatched = index
                break
            }
        }
        // Maps the -1 sentinel to 0, so resumeIdx is always a valid index into meta.
        val resumeIdx = if (firstUnwatched < 0) 0 else firstUnwatched
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Panel)
        ) {
            // The click handler is remembered with open as a key, so it is rebuilt whenever the
            // card opens or closes and never holds a stale value.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(titleId, open) { DownloadsTabToggleExpanded(expanded, titleId, open) })
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A width of 72dp with a 2:3 ratio gives a poster 108dp tall.
                Poster(meta.first(), Modifier.width(72.dp).aspectRatio(2f / 3f))
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(
                        meta.first().titleName,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "${meta.size} bölüm • ${fmtBytes(total)}",
                        color = Muted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 3.dp)
                    )
                    // The handler gets the sorted list and resumeIdx, so it targets the same
                    // episode that the label names.
                    Row(
                        Modifier
                            .padding(top = 8.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .clickable(onClick = DownloadsTabResumeQueue(meta, resumeIdx, openPlayer))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.PlayArrow,
                            contentDescription = null,
                            tint = Color.Black,
                            modifier = Modifier.size(18.dp)
                        )
                        Text(
                            "S${meta[resumeIdx].season} B${meta[resumeIdx].episode} oynat",
                            color = Color.Black,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The arrow is rotated 180 degrees while the card is open.
                Icon(
                    Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    tint = Muted,
                    modifier = Modifier.rotate(if (open) 180f else 0f)
                )
            }
            // Episode rows are composed only while the card is expanded.
            if (open) {
                // Each row's remove handler is remembered per episode, while the play handler gets
                // the whole sorted list along with the chosen episode.
                meta.forEach { metaItem ->
                    ReadyRow(
                        metaItem,
                        states.value[metaItem.contentId],
                        "S${metaItem.season} B${metaItem.episode}" +
                            if (metaItem.episodeTitle.isBlank()) "" else " · ${metaItem.episodeTitle}",
                        null,
                        onPlay = DownloadsTabPlayFromItem(meta, metaItem, openPlayer),
                        onDelete = remember(metaItem) { DownloadsTabConfirmDeleteEpisode(metaItem, pendingDelete, deleteLabel) },
                        compact = true
                    )
                }
                // DownloadsTabConfirmDeleteFolder receives items[i], the unsorted original group,
                // not the sorted meta list.
                Text(
                    "Diziyi tamamen sil",
                    color = Color(0xFFFF8E94),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth()
                        .clickable(onClick = DownloadsTabConfirmDeleteFolder(items[i], pendingDelete, deleteLabel))
                        .padding(14.dp)
                )
            }
        }
    }
}
