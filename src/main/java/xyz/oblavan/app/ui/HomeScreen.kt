/*
 * The Home tab: a top bar (offline banner, logo, search, notifications bell, profile, page tabs)
 * that slides away while scrolling down, over a list with the hero pager, tag chips and the rows
 * that buildRows makes for the chosen page. A chosen tag replaces the rows with a poster grid of
 * the matching titles. The bell opens the notifications inbox; a tapped notification is marked
 * read and opens the title its link names. The list items, click handlers and selectors are the
 * small classes beside this file (HomeTab*, HomeRow*, SeriesRail*).
 */
package xyz.oblavan.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Notif
import xyz.oblavan.app.data.Seri
import xyz.oblavan.app.data.Title

/** Page tabs: label to the title type the page shows ("" = all types). */
val PAGES = listOf("Tümü" to "", "Diziler" to "series", "Filmler" to "movie", "Animeler" to "anime")

/**
 * page and tag are held with rememberSaveable, while every other piece of state here uses plain
 * remember and starts over when this composable leaves and re-enters composition. Data flows
 * catalog to data (page filter), then to rows, heroes and tags. A chosen tag switches the list
 * body from rows to a grid.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeTab(
    catalog: List<Title>,
    online: Boolean,
    openTitle: (Int) -> Unit,
    goDownloads: () -> Unit,
    goSearch: () -> Unit,
    goProfile: () -> Unit,
    openSeries: (Int) -> Unit,
) {
    // page is an index into PAGES and tag an exact tag text; the code treats an empty tag as no
    // tag filter.
    val page = rememberSaveable(init = HomeTabPageStateInit)
    val tag = rememberSaveable(init = HomeTabTagStateInit)
    // heroIdx is advanced by the timer effect below, and barVisible is flipped by the scroll
    // collector. showNotifs opens the bottom sheet and is cleared by dismissing it or by opening a
    // notification.
    val heroIdx = remember { mutableIntStateOf(0) }
    val barVisible = remember { mutableStateOf(true) }
    val showNotifs = remember { mutableStateOf(false) }
    // notifs and unread are filled from the server when online, then changed locally by
    // HomeTabOpenNotif and HomeTabMarkAllRead without a reload; unread is the server's count, not
    // counted from the list.
    val notifs = remember { mutableStateOf(emptyList<Notif>()) }
    val unread = remember { mutableIntStateOf(0) }
    // Assigning series through the delegate changes the key of the rows remember below, so loaded
    // collections rebuild the rows.
    var series by remember { mutableStateOf(emptyList<Seri>()) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Seriler ve bildirimler çevrimiçi olunca yüklenir; hata olursa eskisi kalır
    LaunchedEffect(online) {
        // The effect is keyed on online, so each switch back to online loads both again. Each call
        // has its own try, so a failed collections call still lets notifications load.
        if (!online) return@LaunchedEffect
        try { series = Svc.api.collections() } catch (_: Exception) { }
        try {
            // notifications returns a pair: the unread count first, then the list.
            val (n, list) = Svc.api.notifications()
            unread.intValue = n
            notifs.value = list
        } catch (_: Exception) { }
    }
    // The two IntRef boxes are mutable ints that the collector keeps from one scroll emission to
    // the next; only barVisible is written back to the UI.
    LaunchedEffect(listState) {
        snapshotFlow(HomeTabScrollPosition(listState))
            .collect(HomeTabScrollVisibility(Ref.IntRef(), Ref.IntRef(), barVisible))
    }

    // page.intValue must stay within PAGES; for example, page 2 gives "movie", and page 0 gives
    // "", which keeps the whole catalog on the next line.
    val pageType = PAGES[page.intValue].second
    val data = remember(catalog, pageType) { if (pageType.isEmpty()) catalog else catalog.filter { it.type == pageType } }
    // Rows are rebuilt only when data or series is a new value; data itself changes with the
    // catalog or the page type.
    val rows = remember(data, series) { buildRows(data, catalog, page.intValue, series, pageType) }
    // Only ranked titles (rank > 0) are used, lowest rank first, at most five; for example, ranks
    // 3, 0, 1, 2, 5, 4, 7 give the titles ranked 1 to 5.
    val heroes = remember(data) { data.filter { it.rank > 0 }.sortedBy { it.rank }.take(5) }
    // Counts how often each tag occurs across the page's titles and keeps the 15 most frequent,
    // most frequent first.
    val tags = remember(data) {
        data.flatMap { it.tags }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(15).map { it.key }
    }
    // Vitrin birkaç saniyede bir sonraki yapıma geçer
    LaunchedEffect(heroes) {
        // A new heroes list restarts at the first hero and cancels the old loop. With zero or one
        // hero the loop never runs. With three heroes the index goes 0, 1, 2, 0, one step every
        // seven seconds.
        heroIdx.intValue = 0
        while (heroes.size > 1) {
            delay(7_000)
            heroIdx.intValue = (heroIdx.intValue + 1) % heroes.size
        }
    }
    // Three cells share the width less 16dp padding each side and two 8dp gaps.
    val cell = ((LocalConfiguration.current.screenWidthDp - 48) / 3).dp

    // The list is drawn first and the bar after it, so the bar lies on top of the list's first
    // items.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            item { HomeTabSpacerItem(online).invoke(this) }
            // With no titles for this page, only the spacer and the hint are shown, with no hero,
            // tags or rows.
            if (data.isEmpty()) {
                item { HomeTabOfflineHint(online).invoke(this) }
            } else {
                // The hero pager is shown only while no tag is chosen and at least one ranked
                // title exists.
                if (tag.value.isEmpty() && heroes.isNotEmpty()) item { HomeTabHeroItem(heroes, openTitle, heroIdx).invoke(this) }
                item { HomeTabTagRowItem(tags, tag).invoke(this) }
                if (tag.value.isNotEmpty()) {
                    // A title matches only if its tags hold exactly the chosen text.
                    val filtered = data.filter { tag.value in it.tags }
                    item { RowTitleItem(filtered, tag).invoke(this) }
                    // Groups titles in threes for the grid; for example, seven titles give rows of
                    // 3, 3 and 1 cards, each card one cell wide (104dp on a 360dp-wide screen).
                    val grid = filtered.chunked(3)
                    items(grid.size) { i -> HomeTabGridRow(grid, cell, openTitle).invoke(this, i) }
                } else {
                    // Keyed by this build of the rows, so that a row built anew starts at its first card.
                    items(rows.size, key = { i -> "${System.identityHashCode(rows)}-$i" }) { i -> HomeRowSection(rows[i], data, openSeries, openTitle).invoke(this) }
                }
            }
        }

        // Both offsets are the negated full height, so the bar enters from above and leaves
        // upward.
        AnimatedVisibility(
            barVisible.value,
            enter = slideInVertically(initialOffsetY = HomeTabBarEnterOffset),
            exit = slideOutVertically(targetOffsetY = HomeTabBarExitOffset),
        ) {
            // The slightly transparent background lets the list show faintly through the bar.
            Column(Modifier.fillMaxWidth().background(bg.copy(alpha = 0.94f))) {
                // The offline banner sits inside the bar, so it slides away with it while
                // scrolling.
                if (!online) OfflineBanner(goDownloads)
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(logoIcon, null, Modifier.size(28.dp), tint = Color.Unspecified)
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = goSearch) { Icon(Icons.Default.Search, "Ara", tint = Color.White) }
                    IconButton(onClick = HomeTabShowNotifs(showNotifs)) {
                        // The badge shows the raw unread count and is left out when the count is
                        // zero.
                        BadgedBox(badge = { if (unread.intValue > 0) Badge(containerColor = red) { Text("${unread.intValue}") } }) {
                            Icon(Icons.Outlined.Notifications, "Bildirimler", tint = Color.White)
                        }
                    }
                    IconButton(onClick = goProfile) { Icon(Icons.Default.AccountCircle, "Profil", tint = Color.White) }
                }
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each page tab gets the current index and a handler that also clears the tag,
                    // so changing page always drops the tag filter.
                    items(PAGES.size, itemContent = PageTab(page.intValue, HomeTabSelectPage(page, tag)))
                }
            }
        }
    }

    // The sheet exists only while showNotifs is true; tapping a notification also closes it,
    // through homeTabOpenLink.
    if (showNotifs.value) {
        ModalBottomSheet(onDismissRequest = { showNotifs.value = false }, containerColor = panel) {
            NotifInbox(
                notifs.value, unread.intValue,
                HomeTabOpenNotif(catalog, scope, openTitle, notifs, unread, showNotifs),
                HomeTabMarkAllRead(scope, notifs, unread),
            )
        }
    }
}

// ─── Bildirim kutusu ────────────────────────────────────────────────────
@Composable
private fun NotifInbox(items: List<Notif>, unread: Int, onOpen: (Notif) -> Unit, onMarkAll: () -> Unit) {
    // A plain Column draws every notification at once inside the sheet, with no lazy loading.
    Column(Modifier.padding(bottom = 28.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Bildirimler", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The mark-all button appears only while the unread count is above zero.
            if (unread > 0) TextButton(onClick = onMarkAll) { Text("Tümünü okundu işaretle", color = red, fontSize = 13.sp) }
        }
        if (items.isEmpty()) Text("Bildirim yok", Modifier.padding(20.dp), color = muted)
        items.forEach { n ->
            Row(
                Modifier.fillMaxWidth().clickable { onOpen(n) }.padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = Svc.api.img(n.image, 160), contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(panel2),
                )
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    // Unread notifications have a bold title and a red dot at the end of the row.
                    Text(n.title, fontWeight = if (n.read) FontWeight.Normal else FontWeight.Bold, fontSize = 14.sp)
                    Text(n.body, color = muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                if (!n.read) Box(Modifier.size(8.dp).clip(CircleShape).background(red))
            }
        }
    }
}

/**
 * A tapped notification: marks it read (on the server in the background, here at once), closes the
 * inbox and opens the title its link names ("/izle/<pid>/icerik…", pid as in ProgressSync).
 */
fun homeTabOpenLink(
    catalog: List<Title>, scope: CoroutineScope, openTitle: (Int) -> Unit,
    notifs: MutableState<List<Notif>>, unread: MutableIntState, showNotifs: MutableState<Boolean>, n: Notif,
) {
    // Only an unread notification causes a server call and a lower count; tapping one that is
    // already read just closes the inbox and follows the link.
    if (!n.read) {
        scope.launch { try { Svc.api.markRead(n.id) } catch (_: Exception) { } }
        notifs.value = notifs.value.map { if (it.id == n.id) it.copy(read = true) else it }
        // The count is kept at zero or above, even when the local count is already lower than the
        // number of unread items.
        unread.intValue = (unread.intValue - 1).coerceAtLeast(0)
    }
    // The inbox closes before the link is parsed, so it also closes when the link names no title.
    showNotifs.value = false
    // Takes the first path segment after "/izle/", so "/izle/abc/icerik" gives "abc". A link
    // without that prefix returns here without opening anything.
    val pid = Regex("^/izle/([^/]+)").find(n.link)?.groupValues?.get(1) ?: return
    // A title with a blank pid is matched by its id as text; for example, pid "" with id 42
    // matches "42". When no title matches, nothing opens.
    catalog.firstOrNull { it.pid.ifBlank { it.id.toString() } == pid }?.let { openTitle(it.id) }
}

// ─── Vitrin ─────────────────────────────────────────────────────────────
@Composable
fun HeroPager(heroes: List<Title>, idx: Int, onOpen: (Int) -> Unit) {
    // heroes must not be empty, because idx % 0 throws. The modulo keeps an old index in range
    // after the list shrinks; for example, idx 4 with 3 heroes shows hero 1.
    val cur = heroes[idx % heroes.size]
    // The whole hero area is a single tap target that opens the current title.
    Box(Modifier.fillMaxWidth().aspectRatio(0.8f).clickable(onClick = HeroPagerOpenAction(onOpen, cur))) {
        AsyncImage(
            model = Svc.api.img(cur.poster, 1080), contentDescription = cur.title,
            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
        )
        // The gradient is clear over the top 45% and fades to the page background at the bottom,
        // so the text below stands out against the poster.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.45f to Color.Transparent, 1f to bg)))
        Column(Modifier.align(Alignment.BottomCenter).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(cur.title, fontSize = 28.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Shows at most the first three tags, joined by bullets.
            Text(cur.tags.take(3).joinToString(" • "), color = Color(0xFFD0D0D0), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One dot for each hero, and the dot for the current hero is white.
                heroes.indices.forEach { i ->
                    Box(Modifier.size(6.dp).clip(CircleShape).background(if (i == idx % heroes.size) Color.White else Color(0x66FFFFFF)))
                }
            }
        }
    }
}

// ─── Satırlar ───────────────────────────────────────────────────────────
@Composable
fun RowTitle(text: String) {
    Text(text, Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp), fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

/** Son izlenen bölüm/filmin ilerleme oranı; kayıt yoksa null. */
fun latestFraction(titleId: Int): Float? =
    Svc.prefs.allProgress().firstOrNull { it.titleId == titleId }?.fraction

// "İzlemeye Devam Et" kartı: yatay görsel, altında ilerleme çubuğu ve ad
@Composable
fun ContinueCard(t: Title, fraction: Float, onClick: () -> Unit) {
    Column(Modifier.width(200.dp).clickable(onClick = onClick)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)).background(panel2)) {
            // Uses the list thumbnail, or falls back to thumb when listThumb is blank.
            AsyncImage(
                model = Svc.api.img(t.listThumb.ifBlank { t.thumb }, 480), contentDescription = null,
                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
            )
            LinearProgressIndicator(
                progress = { fraction }, color = red, trackColor = Color(0x66000000),
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp),
            )
        }
        Text(t.title, color = Color(0xFFD0D0D0), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 5.dp))
    }
}

// Top 10 kartı: büyük sıra numarası, üstüne binen afiş
@Composable
fun Top10Card(t: Title, onClick: () -> Unit) {
    // The rank number is drawn first and shifted 14dp down, then the poster is aligned top-end on
    // top of it, so the poster covers part of the digits.
    Box(Modifier.width(150.dp)) {
        Text("${t.top10}", Modifier.align(Alignment.BottomStart).offset(y = 14.dp), fontSize = 96.sp,
            fontWeight = FontWeight.Black, color = Color(0xFF3A3A3E))
        Box(Modifier.align(Alignment.TopEnd)) { PosterCard(t, onClick, 100.dp, showTitle = false) }
    }
}

// "Serileri Keşfet" rayı
@Composable
fun SeriesRail(series: List<Seri>, data: List<Title>, openSeries: (Int) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each row of series gets a key and a content type by position. A tap builds a
        // SeriesRailOpen for the tapped Seri and invokes it at once.
        items(
            series.size,
            SeriesRailKeyAt(SeriesRailKey, series),
            SeriesRailContentTypeAt(SeriesRailNullContentType, series),
            SeriesRailItem(series, data) { s -> SeriesRailOpen(openSeries, s).invoke() },
        )
    }
}
