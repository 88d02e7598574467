/*
 * Builds the search tab over a title catalog. The query, type chip, quality toggle and tag are
 * kept in saveable state. Each one feeds a chain of remembered lists: playable, then byType, then
 * the tag list and filtered, then the scored results. When any filter is active the grid shows the
 * results with a count. Otherwise it shows recent searches and popular titles. Recent searches are
 * stored in prefs as one newline-joined string under "recent_search" and are read back after each
 * save so the list on screen stays current.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Title

/**
 * Titles and queries are both lowercased with this locale, so Turkish dotted and dotless i map the
 * same way on both sides of each comparison.
 */
private val TR = Locale("tr", "TR")

/**
 * Pairs of chip label and Title.type value; index 0 has an empty value, but it is never compared
 * because type 0 skips the type filter.
 */
internal val TYPE_CHIPS = listOf("Tümü" to "", "Diziler" to "series", "Filmler" to "movie", "Animeler" to "anime")

/**
 * Drops blank pieces, so an empty stored string gives an empty list.
 */
internal fun recent(): List<String> = Svc.prefs.getStr("recent_search").split("\n").filter { it.isNotBlank() }

/**
 * Keeps the newest query first, removes an older copy regardless of case, and caps the list at 8;
 * queries shorter than 2 characters after trimming are not saved.
 */
internal fun saveRecent(s: String) {
    val q = s.trim(); if (q.length < 2) return
    // Example: stored "dune","Lost" and saving "lost" gives "lost","dune".
    val list = (listOf(q) + recent().filterNot { it.equals(q, true) }).take(8)
    Svc.prefs.putStr("recent_search", list.joinToString("\n"))
}

/**
 * Expects s already trimmed and lowercased with TR; the first matching tier wins, and 0 means the
 * title is excluded. Example: title "Kara Sevda" with s "sev" is not exact and not a prefix, but
 * the word "sevda" starts with it, so it scores 60.
 */
private fun score(t: Title, s: String): Int {
    val title = t.title.lowercase(TR)
    return when {
        title == s -> 100
        title.startsWith(s) -> 80
        title.split(' ', '-', ':').any { it.startsWith(s) } -> 60
        title.contains(s) -> 50
        t.tags.any { it.lowercase(TR).contains(s) } -> 30
        t.cast.lowercase(TR).contains(s) -> 20
        // Year matches only on exact string equality, not on a prefix.
        t.year == s -> 15
        else -> 0
    }
}

@Composable
fun SearchTab(catalog: List<Title>, openTitle: (Int) -> Unit) {
    val focus = LocalFocusManager.current
    val qState = rememberSaveable { mutableStateOf("") }
    var q by qState
    var type by rememberSaveable { mutableIntStateOf(0) }
    var quality by rememberSaveable { mutableIntStateOf(0) } // 0 hepsi, 1 4K, 2 HD
    val tagState = rememberSaveable { mutableStateOf("") }
    var tag by tagState
    // Not saveable; it is reloaded from prefs whenever this composable enters composition.
    val recentsState = remember { mutableStateOf(recent()) }
    var recents by recentsState

    val playable = remember(catalog) { catalog.filter { it.playable } }
    // Each remember is keyed on its inputs, so changing quality or tag recomputes filtered but not
    // byType or the tag list.
    val byType = remember(playable, type) {
        if (type == 0) playable else playable.filter { it.type == TYPE_CHIPS[type].second }
    }
    // Lists the 20 most frequent tags among titles of the chosen type; the quality and tag choices
    // do not change it.
    val tags = remember(byType) {
        byType.flatMap { it.tags }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            .take(20).map { it.key }
    }
    val filtered = remember(byType, quality, tag) {
        byType.filter {
            (quality == 0 || it.quality.equals(if (quality == 1) "4k" else "hd", true)) &&
                (tag.isEmpty() || it.tags.contains(tag))
        }
    }
    val ql = q.trim().lowercase(TR)
    val results = remember(filtered, ql) {
        // With no query, results are sorted alphabetically; with a query, results are sorted by
        // score. The sort is stable, so titles with equal scores keep the order they have in
        // filtered.
        if (ql.isEmpty()) filtered.sortedBy { it.title.lowercase(TR) }
        else filtered.map { it to score(it, ql) }.filter { it.second > 0 }
            .sortedByDescending { it.second }.map { it.first }
    }
    // Uses isNotBlank, so a query of only spaces still shows the recents and popular view.
    val hasFilter = q.isNotBlank() || type != 0 || quality != 0 || tag.isNotEmpty()
    // Sorts titles with a positive top10 rank in ascending order; if none have one, it falls back
    // to the 12 highest ids.
    val popular = remember(playable) { playable.filter { it.top10 > 0 }.sortedBy { it.top10 }.ifEmpty { playable.sortedByDescending { it.id }.take(12) } }

    Column(Modifier.fillMaxSize()) {
        // Arama kutusu
        Row(
            Modifier.fillMaxWidth().padding(16.dp, 14.dp, 16.dp, 0.dp).height(48.dp)
                .clip(RoundedCornerShape(12.dp)).background(panel).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Search, null, Modifier.size(22.dp), tint = muted)
            Box(Modifier.weight(1f).padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                // The hint is drawn behind the field only while the query is empty.
                if (q.isEmpty()) Text("İçerik, tür, oyuncu ara…", color = muted, fontSize = 15.sp)
                BasicTextField(
                    value = q,
                    onValueChange = { q = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { saveRecent(q); recents = recent(); focus.clearFocus() }),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White)
                )
            }
            if (q.isNotEmpty()) {
                // Clears only the query; the type, quality and tag filters stay as they were.
                Box(Modifier.size(28.dp).clip(RoundedCornerShape(50)).clickable { q = "" }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Close, "Temizle", Modifier.size(20.dp), tint = muted)
                }
            }
        }

        // Tür ve kalite çipleri
        LazyRow(
            Modifier.padding(top = 12.dp),
            contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Changing type clears the tag, because the tag list is rebuilt from the new type and
            // the old tag may no longer appear in it.
            items(TYPE_CHIPS.size) { i -> FilterPill(TYPE_CHIPS[i].first, type == i, small = true) { type = i; tag = "" } }
            item { Box(Modifier.size(1.dp, 20.dp).background(muted)) }
            // Tapping an active quality toggle turns it off and returns to 0, meaning all.
            item { FilterPill("4k", quality == 1, small = true) { quality = if (quality == 1) 0 else 1 } }
            item { FilterPill("hd", quality == 2, small = true) { quality = if (quality == 2) 0 else 2 } }
        }

        // Etiketler
        if (tags.isNotEmpty()) {
            LazyRow(
                Modifier.padding(top = 8.dp, bottom = 4.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tapping a tag selects it, tapping the selected tag again clears it; picking a type
                // chip clears it too.
                items(tags.size) { i -> SearchTagItem(tags, tagState)(this, i) }
            }
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, 10.dp, 16.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (!hasFilter) {
                // Tapping a recent entry fills the query, which sets hasFilter and switches the
                // grid to results.
                if (recents.isNotEmpty()) item(span = { GridItemSpan(3) }) { RecentSearchesItem(qState, recentsState) }
                item(span = { GridItemSpan(3) }) { Text("Popüler", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                // Keying items by id lets the grid keep each cell's state while the list changes.
                items(popular, key = { it.id }) { ResultCell(it, openTitle) }
            } else {
                item(span = { GridItemSpan(3) }) {
                    Text("${results.size} sonuç", color = muted, fontSize = 13.sp)
                }
                if (results.isEmpty()) item(span = { GridItemSpan(3) }) { SearchEmptyState(qState) }
                items(results, key = { it.id }) {
                    // Opening a result records the current query first. With an empty or
                    // one-character query, saveRecent stores nothing.
                    ResultCell(it) { id -> saveRecent(q); recents = recent(); openTitle(id) }
                }
            }
        }
    }
}

@Composable
internal fun ResultCell(t: Title, onOpen: (Int) -> Unit) {
    val cfg = LocalConfiguration.current
    // Izgara 3 sütun: her biri ekran genişliğinin yaklaşık üçte biri.
    val cellW = ((cfg.screenWidthDp - 48) / 3).dp   // 16dp + 16dp kenar boşluğu + 2x8dp ızgara aralığı

    Column {
        PosterCard(t, { onOpen(t.id) }, width = cellW, showTitle = false)
        Text(
            t.title, fontSize = 12.sp, lineHeight = 15.sp,
            color = Color(0xFFD0D0D0), maxLines = 2,
            modifier = Modifier.padding(top = 5.dp)
        )
    }
}

/**
 * An active pill is white with bold black text; small selects the smaller font, tighter padding
 * and darker idle background.
 */
@Composable
internal fun FilterPill(text: String, on: Boolean, small: Boolean = false, onClick: () -> Unit) {
    Text(
        text,
        fontSize = if (small) 12.sp else 14.sp,
        fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
        color = if (on) Color.Black else Color.White,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(if (on) Color.White else Color(if (small) 0xFF262628 else 0xFF2A2A2E))
            .clickable(onClick = onClick).padding(horizontal = if (small) 12.dp else 16.dp, vertical = if (small) 6.dp else 8.dp)
    )
}
