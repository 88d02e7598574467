/*
 * Renders the downloads tab as one scrolling list built from three observed flows: the stored
 * download records, the per-content download states, and the online flag. Each recomposition
 * splits the records into unfinished ones, finished movies, and finished series episodes grouped
 * by titleId. It then draws a header, a storage card and one section per non-empty group. Row
 * callbacks only change local state: play taps build a queue and hand it to Playback before
 * calling openPlayer, while delete and cancel taps store keys in pendingDel, and the confirmation
 * dialog at the end acts on them.
 */
package xyz.oblavan.app.ui

import android.content.Context
import android.os.StatFs
import android.widget.Toast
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.DownloadMeta
import xyz.oblavan.app.download.Dl
import xyz.oblavan.app.download.DlState

/**
 * Reads the available bytes of the volume holding the app's files directory; any exception from
 * StatFs yields 0, which the storage card then treats as no free space at all.
 */
private fun freeBytes(ctx: Context): Long = try {
    StatFs(ctx.filesDir.path).availableBytes
} catch (e: Exception) {
    0L
}

// Index may be -1 when the item is no longer in the list
internal fun (() -> Unit).playQueue(list: List<DownloadMeta>, i: Int) {
    // indexOf gives -1 when the record is absent from the list passed in, so the play request
    // is dropped rather than started at an invalid position.
    if (i < 0) return
    // Every entry of the list becomes a PlayItem, so playback can continue through the rest of
    // the section. Movies get an empty label, and a non-blank poster path is turned into a
    // file: URI string.
    val queue = list.map {
        PlayItem(
            it.contentId, it.titleId, it.episodeId, it.titleName,
            if (it.isMovie) "" else it.label,
            it.introStart, it.introEnd,
            key = it.progKey,
            thumb = if (it.posterPath.isNotBlank()) "file:${it.posterPath}" else "",
        )
    }
    // The queue is started before the receiver (openPlayer) runs, so the player screen opens
    // with playback already set up.
    Playback.start(queue, i)
    this()
}

/**
 * Downloads tab:
 *  - header with pause / resume of active downloads
 *  - a compact storage card (used/free capacity)
 *  - active downloads / queue section (live progress, delete)
 *  - "Filmler" movies section
 *  - "Diziler" series section (grouped by show, expandable)
 *  - empty state
 */
@Composable
fun DownloadsTab(openPlayer: () -> Unit) {
    val ctx = LocalContext.current
    // collectAsState turns each flow into a recomposition trigger, so the derived lists below are
    // rebuilt whenever records, states or connectivity change.
    val items by Svc.store.items.collectAsState()
    val statesState = Dl.states.collectAsState()
    val states by statesState
    val online by Svc.online.collectAsState()
    // pendingDel holds the contentIds awaiting confirmation and null means no dialog is shown;
    // delLabel is set together with it and becomes the dialog title.
    val pendingDelState = remember { mutableStateOf<List<String>?>(null) }
    var pendingDel by pendingDelState
    val delLabelState = remember { mutableStateOf<String?>("") }
    var delLabel by delLabelState
    // The initial paused value is read from Dl.manager once, when this composable first enters
    // composition, and falls back to false if that read throws; afterwards only the header toggle
    // changes it.
    val pausedState = remember {
        mutableStateOf(
            try {
                Dl.manager.downloadsPaused
            } catch (e: Exception) {
                false
            }
        )
    }
    var paused by pausedState
    // Expansion flags keyed by titleId, where a missing entry counts as collapsed; being a
    // snapshot state map, any write recomposes the series rows.
    val expanded = remember { mutableStateMapOf<Int, Boolean>() }

    // A record counts as unfinished when its state is missing or not completed, so records with no
    // state entry yet land here and are shown as queued.
    val activeList = items.filter { states[it.contentId]?.completed != true }
        .sortedBy { it.addedAt }                    // oldest first
    // Movies and episodes reach the finished sections only once their state reports completed,
    // newest first.
    val movieList = items.filter { it.isMovie && states[it.contentId]?.completed == true }
        .sortedByDescending { it.addedAt }
    // Episodes are grouped by titleId and the groups ordered by their most recent addedAt, so a
    // show with one fresh episode rises to the top even if its other episodes are old; groupBy
    // only yields non-empty groups, so maxOf always has an element.
    val seriesGroups = items.filter { !it.isMovie && states[it.contentId]?.completed == true }
        .groupBy { it.titleId }
        .values
        .sortedByDescending { g -> g.maxOf { it.addedAt } }

    // Storage: space used by downloads vs. free device space
    val used = Dl.usedBytes()
    // Example: used 2 GB and free 6 GB give total 8 GB and frac 0.25. If freeBytes returned 0, the
    // bar fills completely whenever anything is used, and with both at zero frac stays 0 instead
    // of dividing by zero.
    val free = freeBytes(ctx)
    val total = used + free
    val frac = if (total > 0) (used.toFloat() / total).coerceIn(0f, 1f) else 0f

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "İndirilenler",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color.White,
                )
                // The weighted spacer pushes the pause toggle to the right edge of the header.
                Spacer(Modifier.weight(1f))
                // The toggle exists only while unfinished records exist; it flips one shared flag
                // rather than pausing individual rows.
                if (activeList.isNotEmpty()) {
                    // Pause / resume ALL active (queued) downloads at once
                    Text(
                        if (paused) "Devam Et" else "Duraklat",
                        color = if (paused) red else muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable(onClick = PauseToggle(pausedState))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
            }
        }

        // Storage capacity card
        item {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(panel)
                    .padding(12.dp),
            ) {
                Row(Modifier.fillMaxWidth()) {
                    Text(
                        "Depolama alanı",
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        color = Color.White,
                    )
                    Spacer(Modifier.weight(1f))
                    Text("Boş: ${fmtBytes(free)}", color = muted, fontSize = 12.sp)
                }
                LinearProgressIndicator(
                    progress = frac,
                    color = red,
                    trackColor = Color(0xFF2A2A33),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .height(6.dp)
                        .clip(androidx.compose.foundation.shape.CircleShape),
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Priority order: offline wins over everything, paused is reported only when
                    // unfinished records exist, otherwise the count of unfinished records is
                    // shown; null leaves the left side empty.
                    val status = when {
                        !online -> "Çevrimdışı"
                        paused && activeList.isNotEmpty() -> "Duraklatıldı"
                        activeList.isNotEmpty() -> "${activeList.size} indirme sürüyor"
                        else -> null
                    }
                    if (status != null) {
                        Text(
                            status,
                            color = muted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        // The spacer keeps the used-space text pinned to the right when there is
                        // no status to show.
                        Spacer(Modifier.weight(1f))
                    }
                    Text("Kullanılan: ${fmtBytes(used)}", color = muted, fontSize = 11.sp)
                }
            }
        }

        // The empty state follows the header and storage card, which are always emitted, so the
        // tab never renders blank.
        if (items.isEmpty()) {
            item {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Default.Download, contentDescription = null, tint = muted,
                        modifier = Modifier.size(36.dp))
                    Text("Henüz indirme yok", color = muted,
                        modifier = Modifier.padding(top = 10.dp))
                    Text(
                        "Bir filmin/bölümün yanındaki İndir'e bas.",
                        color = muted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }

        // ---- Active downloads + queue ----
        if (activeList.isNotEmpty()) {
            // Rows follow activeList's oldest-first order, so the earliest added record is listed
            // at the top.
            item { SectionHeader("A (${activeList.size})", Icons.Default.Description) }
            // Keys carry a section prefix so a progKey cannot clash with a key from another
            // section of this LazyColumn, whose item keys must be unique. Cancel stages a single
            // key for the same confirmation dialog used by deletion.
            items(activeList, key = { "a-${it.progKey}" }) { meta ->
                ActiveRow(
                    m = meta,
                    st = states[meta.contentId],
                    paused = paused,
                    onCancel = {
                        pendingDel = listOf(meta.contentId)
                        delLabel = meta.label
                    },
                )
            }
        }

        // ---- Filmler ----
        if (movieList.isNotEmpty()) {
            item { SectionHeader("Filmler", Icons.Default.OndemandVideo) }
            // Tapping a movie queues the whole movie list starting at that movie; the dialog title
            // uses titleName rather than label.
            items(movieList, key = { "m-${it.progKey}" }) { meta ->
                ReadyRow(
                    m = meta,
                    st = states[meta.contentId],
                    title = meta.titleName,
                    sub = "Film",
                    onPlay = DownloadsTabPlayFromItem(movieList, meta, openPlayer),
                    onDelete = {
                        pendingDel = listOf(meta.contentId)
                        delLabel = meta.titleName
                    },
                )
            }
        }

        // ---- Diziler (grouped by show, expandable) ----
        if (seriesGroups.isNotEmpty()) {
            item { SectionHeader("Diziler", Icons.Default.Tv) }
            // One lazy item per show, keyed by its titleId; the episodes of an expanded show are
            // drawn inside that same item rather than as separate lazy items.
            items(seriesGroups.size, key = DownloadsTabSeriesKeyAt(DownloadsTabSeriesKey, seriesGroups)) { i ->
                DownloadsTabItemContent(seriesGroups, expanded, statesState, openPlayer, pendingDelState, delLabelState)(this, i)
            }
        }
    }

    // Delete confirmation
    val pd = pendingDel
    // pd copies pendingDel into a local val so the lambdas below see a fixed non-null list.
    // Dismissing or cancelling only clears pendingDel; only the confirm button passes each id to
    // Downloads.remove, then clears the state and shows a toast.
    if (pd != null) {
        AlertDialog(
            onDismissRequest = ClearPendingDelete(pendingDelState),
            confirmButton = {
                TextButton(onClick = {
                    DeleteSelectedDownloads(pd, ctx, pendingDelState)()
                    Toast.makeText(ctx, "Silindi", Toast.LENGTH_SHORT).show()
                }) { Text("Sil") }
            },
            dismissButton = { TextButton(onClick = ClearPendingDelete(pendingDelState)) { Text("İptal") } },
            title = { Text(delLabel.orEmpty()) },
            text = {
                Text(
                    "Bu dosyalar cihazdan silinecek.",
                    color = muted,
                )
            },
        )
    }
}

@Composable
internal fun Poster(m: DownloadMeta, modifier: Modifier) {
    // The clipped panel2 box doubles as a placeholder: with a blank posterPath only the background
    // shows, otherwise the local file is loaded and cropped to fill it.
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(panel2),
    ) {
        if (m.posterPath.isNotBlank()) {
            AsyncImage(
                model = File(m.posterPath),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
internal fun ActiveRow(
    m: DownloadMeta,
    st: DlState?,
    paused: Boolean,
    onCancel: () -> Unit,
) {
    // failed is false whenever st is null, so a record with no state is treated as queued rather
    // than failed.
    val failed = st?.failed == true
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(panel)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Poster(m, Modifier.width(96.dp).aspectRatio(1.6f))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                m.label,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Percentage plus downloaded size
            val pct = st?.percent?.takeIf { it >= 0f } ?: 0f
            // pct turns a negative (unknown) percent into 0. The when order matters: failure
            // first, then missing state as queued, then paused, then a known percent with
            // downloaded size, else an indeterminate message. Example: percent 42.7 shows "%42 • "
            // plus the size, because toInt truncates.
            val info = when {
                failed -> "İndirme başarısız"
                st == null -> "Sırada…"
                paused -> "Duraklatıldı • %${pct.toInt()}"
                st.percent >= 0f ->
                    "%${pct.toInt()} • ${fmtBytes(st.bytes)}"
                else -> "İndiriliyor…"
            }
            Text(
                info,
                color = if (failed) Color(0xFFFF6B6B) else muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 3.dp),
            )
            // The bar is hidden on failure, and its value is clamped to at least 0.02 so a sliver
            // is visible at 0 percent; pct 0 gives 0.02 and pct 50 gives 0.5.
            if (!failed) {
                LinearProgressIndicator(
                    progress = (pct / 100f).coerceIn(0.02f, 1f),
                    color = red,
                    trackColor = Color(0xFF2E2E33),
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(androidx.compose.foundation.shape.CircleShape),
                )
            }
        }
        // The close button only calls onCancel, which in DownloadsTab opens the delete
        // confirmation instead of removing anything immediately.
        Box(
            Modifier
                .size(40.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .clickable { onCancel() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Close, contentDescription = "İptal", tint = muted)
        }
    }
}

@Composable
internal fun ReadyRow(
    m: DownloadMeta,
    st: DlState?,
    title: String,
    sub: String?,
    onPlay: () -> Unit,
    onDelete: () -> Unit,
    compact: Boolean = false,
) {
    // Viewing progress is looked up in Svc.prefs by progKey on every composition of the row and
    // may be null, in which case no strip or watched text appears.
    val prog = Svc.prefs.getProgress(m.progKey)
    // Compact rows, used for episodes inside an expanded show, skip their own rounded panel since
    // they sit beneath the show header; the whole row is clickable to play.
    Row(
        (if (compact) Modifier.fillMaxWidth()
        else Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(panel))
            .clickable { onPlay() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Poster thumb with play overlay + viewing progress strip
        Box(
            Modifier
                .width(if (compact) 84.dp else 104.dp)
                .aspectRatio(1.6f)
                .clip(RoundedCornerShape(8.dp))
                .background(panel2),
        ) {
            if (m.posterPath.isNotBlank()) {
                AsyncImage(
                    model = File(m.posterPath),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Box(
                Modifier
                    .align(Alignment.Center)
                    .size(30.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(Color(0x99000000)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(20.dp),
                )
            }
            // The strip appears only above 1 percent watched, so near-zero progress is not drawn.
            if (prog != null && prog.fraction > 0.01f) {
                LinearProgressIndicator(
                    progress = prog.fraction,
                    color = red,
                    trackColor = Color(0x66000000),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(3.dp),
                )
            }
        }

        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                title,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // listOfNotNull drops missing parts before joining: size only when a state exists,
            // then a watched label, then sub. Example: fraction 0.5 gives size, "%50 izlendi" and
            // "Film" joined by bullets; 0.95 or more shows "İzlendi", and 0.01 or less shows no
            // watched text.
            val parts = listOfNotNull(
                st?.let { fmtBytes(it.bytes) },
                when {
                    prog != null && prog.fraction >= 0.95f -> "İzlendi"
                    prog != null && prog.fraction > 0.01f -> "%${(prog.fraction * 100).toInt()} izlendi"
                    else -> null
                },
                sub,
            ).joinToString(" • ")
            Text(
                parts,
                color = muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
        // The inner clickable consumes the tap, so the row's play action does not also run;
        // onDelete only opens the confirmation dialog in DownloadsTab.
        Box(
            Modifier
                .size(40.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .clickable { onDelete() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Delete, contentDescription = "Sil", tint = muted)
        }
    }
}

/** Section title with its icon. */
@Composable
private fun SectionHeader(title: String, icon: androidx.compose.ui.graphics.vector.ImageVector) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = muted, modifier = Modifier.size(18.dp))
        Text(title, Modifier.padding(start = 8.dp), fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color.White)
    }
}
