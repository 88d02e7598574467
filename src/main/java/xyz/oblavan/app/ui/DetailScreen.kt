/*
 * Shows the detail page for one title. The page starts with the cached catalog entry, so the
 * header can appear at once, and fills in the full detail when the API call returns. Two effects
 * run in order: a change of id loads the detail, and a change of detail fetches the playback
 * sources. The page then lists the actions, tag chips, the chosen season's episodes and a grid of
 * similar titles. The play helpers build PlayItem lists from playable episodes, pass them to
 * Playback.start with a start index and then call openPlayer. The download helpers ask for
 * notification permission, enqueue through Downloads and report the result with a toast.
 */
package xyz.oblavan.app.ui

import android.content.Context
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.ApiException
import xyz.oblavan.app.data.Episode
import xyz.oblavan.app.data.Favs
import xyz.oblavan.app.data.OfflineException
import xyz.oblavan.app.data.Progress
import xyz.oblavan.app.data.Season
import xyz.oblavan.app.data.Source
import xyz.oblavan.app.data.Title
import xyz.oblavan.app.data.TitleDetail
import xyz.oblavan.app.data.progKey
import xyz.oblavan.app.download.Dl
import xyz.oblavan.app.download.Downloads
import xyz.oblavan.app.download.episodeContentId
import xyz.oblavan.app.download.movieContentId

/**
 * All per-title state is remembered with id as key, so opening another title resets the detail,
 * season tab, synopsis and source choice. Only sourceSheet is not keyed and keeps its value across
 * ids.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(id: Int, back: () -> Unit, openPlayer: () -> Unit, openTitle: (Int) -> Unit) {
    // Read once for the life of this composable. It supplies the instant header and the
    // candidates for the similar-titles grid.
    val cached = remember { Svc.api.cachedCatalog() }
    // This is null when the id is not in the cached catalog. In that case the spinner or error
    // shows until the detail arrives.
    val fromCache = remember(id) { cached.firstOrNull { it.id == id } }
    var detail by remember(id) { mutableStateOf<TitleDetail?>(null) }
    var loadError by remember(id) { mutableStateOf<String?>(null) }
    // This is an index into the seasons list, not a season number. It is clamped before use in
    // the season item.
    val seasonIdxState = remember(id) { mutableIntStateOf(0) }
    var seasonIdx by seasonIdxState
    var synOpen by remember(id) { mutableStateOf(false) }
    var sources by remember(id) { mutableStateOf<List<Source>>(emptyList()) }
    // This starts from the saved preference, which may name a source this title does not offer.
    // The mismatch is resolved by activeSource.
    var activeLabel by remember(id) { mutableStateOf(Svc.prefs.sourceLabel) }
    var sourceSheet by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val favIds by Favs.ids.collectAsState()
    val scope = rememberCoroutineScope()
    val askNotif = rememberNotifPermission()

    // The specific catch blocks come first, so the final Exception block only catches the rest.
    // The error text fills the screen while no title is known, meaning neither the detail nor the
    // cache has one; with a cached title, DetailActions shows it as a line under the buttons.
    LaunchedEffect(id) {
        try { detail = Svc.api.detail(id) }
        catch (e: OfflineException) { loadError = "İnternet bağlantısı yok" }
        catch (e: ApiException) { loadError = e.message }
        catch (e: Exception) { loadError = e.message ?: "Yüklenemedi" }
    }
    // This runs again whenever detail is replaced. Any failure is swallowed and leaves sources
    // unchanged.
    LaunchedEffect(detail) {
        val d = detail ?: return@LaunchedEffect
        try {
            // Dizilerde kaynaklar ilk oynatılabilir bölüm üzerinden sorulur.
            val probe = if (d.title.isMovie) null
                        else d.seasons.flatMap { it.episodes }.firstOrNull { it.playable }?.id
            // A series with no playable episode makes no request, so its sources stay empty. A
            // movie is always queried with a null episode.
            if (d.title.isMovie || probe != null)
                sources = Svc.api.sources(d.title.id, probe)
        } catch (_: Exception) {}
    }

    val t = detail?.title ?: fromCache
    val seasons = detail?.seasons ?: emptyList()
    // The saved label is used when a source has it, otherwise the first source's label. For
    // example, a label "B" with sources [A, B] gives B. A label "C" gives A. An empty list gives
    // "".
    val activeSource = sources.firstOrNull { it.label == activeLabel }?.label
        ?: sources.firstOrNull()?.label.orEmpty()

    Box(Modifier.fillMaxSize().background(bg)) {
        when {
            // With no title at all, the loading spinner shows until an error message replaces it.
            t == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (loadError != null) Text(loadError ?: "", color = muted)
                else CircularProgressIndicator(color = red)
            }
            else -> {
                val screenW = LocalConfiguration.current.screenWidthDp
                // The width is split into three cells after a 48 dp margin, using integer
                // division. For example, a 360 dp screen gives (360 - 48) / 3 = 104 dp per cell.
                val gridCellW = ((screenW - 48) / 3).dp

                // Filmde ilerleme progKey(id, 0, 0) altında; dizide son izlenen bölümünki.
                val progress = if (t.isMovie) Svc.prefs.getProgress(progKey(t.id, 0, 0))
                               else lastEpisodeProgress(t)
                val frac = progress?.fraction
                // Continue-watching applies only strictly between 1% and 95%. For example, 0.5
                // gives true, while 0.005 and 0.96 give false.
                val continueWatching = frac != null && frac > 0.01f && frac < 0.95f
                // Candidates are playable titles of the same type, excluding this one, scored by
                // the number of tags they share with it. Titles sharing no tag are dropped. The
                // sort is stable, so ties keep catalog order. The top 9 fill at most three rows.
                val similar = remember(t.id, cached) {
                    cached.filter { it.id != t.id && it.playable && it.type == t.type }
                        .map { it to it.tags.count { g -> g in t.tags } }
                        .filter { it.second > 0 }
                        .sortedByDescending { it.second }
                        .take(9)
                        .map { it.first }
                }
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
                    item {
                        DetailHero(t)
                    }
                    item {
                        // onPlay picks the movie path or the series resume path. Both end by
                        // starting Playback and calling openPlayer.
                        DetailActions(
                            t = t,
                            seasons = seasons,
                            continueWatching = continueWatching,
                            resume = frac,
                            synOpen = synOpen,
                            onToggleSyn = { synOpen = it },
                            ctx = ctx,
                            sources = sources,
                            showSourceSheet = { sourceSheet = true },
                            activeSource = activeSource,
                            favIds = favIds,
                            askNotif = askNotif,
                            scope = scope,
                            loadError = loadError,
                            detail = detail,
                            onPlay = PlayTitleAction(t, openPlayer, seasons, ctx)
                        )
                    }
                    if (t.tags.isNotEmpty()) {
                        item {
                            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                t.tags.forEach { Chip(it) }
                            }
                        }
                    }

                    if (!t.isMovie && seasons.isNotEmpty()) {
                        // coerceIn keeps the stored index valid if a reloaded detail has fewer
                        // seasons. It relies on the isNotEmpty check, because an empty list would give
                        // a range of 0 to -1.
                        val s = seasons[seasonIdx.coerceIn(0, seasons.size - 1)]
                        item {
                            seasonHeaderItem(t, s, askNotif, scope, ctx)
                        }
                        // A single season shows no tabs, only a small gap before the episodes.
                        if (seasons.size > 1) {
                            item {
                                seasonChipsRow(seasons, seasonIdxState)
                            }
                        } else {
                            item {
                                Spacer(Modifier.height(8.dp))
                            }
                        }

                        // Episode ids act as item keys, so they must be unique within a season.
                        // LazyColumn rejects duplicate keys.
                        items(s.episodes.size, key = { s.episodes[it].id }) {
                            EpisodeItemContent(s.episodes, t, s, openPlayer, seasons, askNotif, scope, ctx)(this, it)
                        }
                    }
                    if (similar.isNotEmpty()) {
                        item {
                            SimilarHeader()
                        }
                        // chunked(3) turns 7 titles into rows of 3, 3 and 1.
                        val rows = similar.chunked(3)
                        items(rows.size) { RowItemContent(rows, gridCellW, openTitle)(this, it) }
                    }
                }
            }
        }
        // This is drawn after the content inside the same Box, so the back button floats over the
        // hero at the top-left.
        Box(
            Modifier
                .padding(12.dp)
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(0x99000000))
                .clickable { back() },
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.ArrowBack, "Geri", tint = Color.White)
        }
    }

    // The sheet sits outside the Box and opens only through showSourceSheet from DetailActions.
    if (sourceSheet) {
        ModalBottomSheet(
            onDismissRequest = { sourceSheet = false },
            containerColor = panel
        ) {
            Column(Modifier.padding(bottom = 28.dp)) {
                Text(
                    "Kaynak seç",
                    Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Seçimin sonraki oynatma ve indirmelerde de kullanılır.",
                    Modifier.padding(horizontal = 20.dp).padding(bottom = 8.dp),
                    color = muted,
                    fontSize = 12.sp
                )
                sources.forEach { src ->
                    val sel = src.label == activeSource
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The choice goes into local state, which recomputes activeSource,
                                // and into prefs, which later playback and downloads read.
                                activeLabel = src.label
                                Svc.prefs.sourceLabel = src.label
                                sourceSheet = false
                            }
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            src.label.ifBlank { "Kaynak ${src.id}" },
                            Modifier.weight(1f),
                            fontSize = 16.sp,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal
                        )
                        if (sel) Icon(Icons.Default.Check, null, tint = green)
                    }
                }
            }
        }
    }
}

/** Küçük etiket rozeti. */
@Composable
fun Chip(text: String) =
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0x33FFFFFF))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFFE0E0E0),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )

/** Benzer içerikler ızgarasının başlığı. */
@Composable
fun SimilarHeader() =
    Text(
        "Benzer İçerikler",
        Modifier.padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 12.dp),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )

/** Bölüm satırı. */
@Composable
fun EpisodeCard(t: Title, seasonNo: Int, ep: Episode, onPlay: () -> Unit, onDownload: () -> Unit) {
    // This id lets DlButton look up this episode's download state.
    val cid = episodeContentId(t.id, ep.id)
    // The key uses the season number and episode number, not the episode id. It matches the key
    // allEpisodes gives each PlayItem, so the bar shows the same progress the player records.
    val prog = Svc.prefs.getProgress(progKey(t.id, seasonNo, ep.number))
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(panel)
            .clickable(enabled = ep.playable, onClick = onPlay)
            .padding(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The artwork falls back from the episode cover to the title thumbnail and then to the
        // poster.
        val art = ep.cover.ifBlank { t.thumb.ifBlank { t.poster } }
        Box(
            Modifier
                .width(112.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(6.dp))
                .background(panel2),
            contentAlignment = Alignment.Center
        ) {
            AsyncImage(Svc.api.img(art, 320), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // A dark veil sits between the image and the play icon and label so they stay
            // readable.
            Box(Modifier.fillMaxSize().background(Color(0x88000000)))
            if (ep.playable) Icon(Icons.Default.PlayArrow, null, Modifier.size(30.dp), tint = Color.White)
            Text(
                "B${ep.number}",
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xAA000000))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            val fr = prog?.fraction
            // The bar is hidden at or below 1%, matching the lower limit used for
            // continue-watching.
            if (fr != null && fr > 0.01f)
                LinearProgressIndicator(
                    fr,
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp),
                    color = red,
                    trackColor = Color(0x66FFFFFF)
                )
        }
        Column(
            Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 4.dp)
        ) {
            // An untitled episode is shown as "Bölüm" plus its number.
            Text(
                ep.title.ifBlank { "Bölüm ${ep.number}" },
                color = if (ep.playable) Color.White else muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            if (ep.desc.isNotBlank())
                Text(
                    ep.desc,
                    Modifier.padding(top = 3.dp),
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            // Unplayable episodes get a dimmed title, this note, no click and no download button.
            if (!ep.playable) Text("Yakında", Modifier.padding(top = 3.dp), color = Color(0xFFFFC15C), fontSize = 11.sp)
        }
        if (ep.playable) DlButton(cid, onDownload)
    }
}

fun toast(ctx: Context, m: String) = Toast.makeText(ctx, m, Toast.LENGTH_LONG).show()

/**
 * Downloads.enqueue returns an error message or null. The let branch yields Unit, so the elvis
 * toast runs only on null, which means success.
 */
fun download(askNotif: () -> Unit, scope: CoroutineScope, ctx: Context, t: Title, season: Int, ep: Episode?) {
    askNotif()
    scope.launch { Downloads.enqueue(ctx, t, season, ep)?.let { toast(ctx, it) } ?: toast(ctx, "İndirme başladı") }
}

/**
 * Unplayable episodes are skipped, as are episodes already present in Dl.states in any state. The
 * first error stops the loop after earlier episodes were already queued, and only that error is
 * shown. For example, 5 episodes with 1 unplayable and 2 already tracked enqueue 2 and report "2".
 */
fun downloadSeason(askNotif: () -> Unit, scope: CoroutineScope, ctx: Context, t: Title, season: Int, eps: List<Episode>) {
    askNotif()
    scope.launch {
        var n = 0
        for (e in eps) {
            if (!e.playable || Dl.states.value[episodeContentId(t.id, e.id)] != null) continue
            val err = Downloads.enqueue(ctx, t, season, e)
            if (err != null) { toast(ctx, err); return@launch }
            n++
        }
        toast(ctx, if (n > 0) "$n bölüm indirmeye eklendi" else "İndirilecek yeni bölüm yok")
    }
}

/**
 * The queue holds only playable episodes, in season order and then list order. Each item has a
 * subtitle such as "S1 B3 · Title" and a progress key that matches EpisodeCard's.
 */
private fun allEpisodes(seasons: List<Season>, t: Title): List<PlayItem> = buildList {
    for (s in seasons) for (e in s.episodes.filter { it.playable }) add(
        PlayItem(
            episodeContentId(t.id, e.id), t.id, e.id, t.title,
            "S${s.number} B${e.number}" + if (e.title.isNotBlank()) " · ${e.title}" else "",
            e.introStart, e.introEnd, e.creditsStart, progKey(t.id, s.number, e.number),
            e.cover.ifBlank { t.thumb.ifBlank { t.poster } }
        )
    )
}

/**
 * A movie becomes a one-item queue with episode id 0 and no intro or credits markers. Its key is
 * progKey(id, 0, 0), the same key that DetailScreen reads.
 */
fun playMovie(openPlayer: () -> Unit, t: Title) {
    val art = t.thumb.ifBlank { t.poster }
    Playback.start(
        listOf(PlayItem(movieContentId(t.id), t.id, 0, t.title, "", null, null, null, progKey(t.id, 0, 0), art)),
        0
    )
    openPlayer()
}

/**
 * The index is searched in the playable-only queue. An id that is not found leaves playback and
 * the player untouched.
 */
fun playEpisode(openPlayer: () -> Unit, seasons: List<Season>, t: Title, epId: Int) {
    val all = allEpisodes(seasons, t)
    val start = all.indexOfFirst { it.episodeId == epId }
    if (start >= 0) {
        Playback.start(all, start)
        openPlayer()
    }
}

/** Dizinin en son izlenen bölümünün ilerlemesi. */
private fun lastEpisodeProgress(t: Title): Progress? =
    Svc.prefs.allProgress().filter { it.titleId == t.id && !it.isMovie }.maxByOrNull { it.ts }

/**
 * Son izlenen bölüme devam eder (bitmişse sonrakine); kayıt yoksa
 * ilk oynatılabilir bölümden başlar.
 */
fun playSeries(openPlayer: () -> Unit, seasons: List<Season>, ctx: Context, t: Title) {
    // An empty queue stops here, so Playback.start never gets an empty list.
    val all = allEpisodes(seasons, t)
    if (all.isEmpty()) { toast(ctx, "Oynatılabilir bölüm yok"); return }
    val p = lastEpisodeProgress(t)
    val start = if (p == null) 0 else {
        // The saved progress is matched to a queue item by comparing its contentId with each
        // item's progress key.
        val idx = all.indexOfFirst { it.key == p.contentId }
        when {
            // If that episode is no longer in the queue, for example because it became unplayable,
            // playback starts from the first item.
            idx < 0 -> 0
            // A finished episode advances only if a next one exists. For example, with 10 items,
            // idx 3 at 0.97 starts at 4, while idx 9 at 0.97 replays 9.
            p.fraction >= 0.95f && idx + 1 < all.size -> idx + 1 // bitmiş → sonraki
            else -> idx
        }
    }
    Playback.start(all, start)
    openPlayer()
}
