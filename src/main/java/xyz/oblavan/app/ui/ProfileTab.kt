/*
 * Renders the profile tab as one scrolling list: a header for the active profile, three stat
 * cards, a watch-together tile, and cards of storage, playback and account settings. ProfileTab
 * copies preferences into local Compose state once and writes each change back to Svc.prefs as it
 * happens, so the screen and the stored setting stay in step. Profile data is fetched
 * asynchronously, while stored items and download states are collected as flows so the counts
 * recompose when they change. Navigation and logout go through the caller's lambdas, and the two
 * destructive actions open confirmation dialogs driven by boolean flags.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Me
import xyz.oblavan.app.download.Dl

/**
 * Converts milliseconds to whole minutes by integer division, so seconds are dropped, then splits
 * them into hours and minutes. The hours part appears only when it is non-zero: 5,400,000 ms gives
 * m = 90, h = 1, mm = 30, so "1 sa 30 dk", while 59,999 ms gives "0 dk".
 */
private fun fmtDuration(ms: Long): String {
    val m = ms / 60000
    val h = m / 60; val mm = m % 60
    return (if (h > 0) "$h sa " else "") + "$mm dk"
}

/**
 * Clips before drawing the background, so the panel colour follows the rounded corners; callers
 * stack rows and dividers inside it.
 */
@Composable
internal fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(panel),
        content = content
    )
}

@Composable
internal fun SectionLabel(text: String) {
    Text(text, color = muted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp, modifier = Modifier.padding(start = 4.dp, top = 10.dp))
}

/**
 * Settings row with a title, an optional subtitle and a trailing slot. It becomes clickable only
 * when onClick is given, and the trailing slot shows a chevron unless the caller passes its own
 * content, such as a Switch or a value label.
 */
@Composable
internal fun SettingsRow(
    title: String,
    sub: String? = null,
    titleColor: Color = Color.White,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = { Text("›", color = muted, fontSize = 22.sp) }
) {
    // clickable is chained before padding, so the whole padded row area responds to taps, not only
    // the text.
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column take the remaining width, so the trailing content keeps
        // its natural size at the right edge.
        Column(Modifier.weight(1f).padding(end = 8.dp)) {
            Text(title, color = titleColor, fontSize = 15.sp)
            if (sub != null) Text(sub, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        trailing()
    }
}

/**
 * Thin separator indented 16dp at the start, which matches SettingsRow's horizontal padding so it lines
 * up under the row text.
 */
@Composable
internal fun SettingsDivider() = Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(1.dp).background(Color(0x14FFFFFF)))

/**
 * The caller's modifier is applied first, so a weight from the parent Row sizes the card before it
 * is clipped and padded; the value is kept to one line so all three cards keep the same layout.
 */
@Composable
private fun StatCard(value: String, label: String, modifier: Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(panel).padding(horizontal = 8.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Text(label, color = muted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
fun ProfileTab(changeProfile: () -> Unit, logout: () -> Unit, goDownloads: () -> Unit, openBirlikte: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Null until the profile request finishes or fails; the header then shows "?" and "-".
    val meState = remember { mutableStateOf<Me?>(null) }
    var me by meState
    // Each setting is read from Svc.prefs once, when first composed; later changes go to both this
    // state and prefs.
    val wifiOnly = remember { mutableStateOf(Svc.prefs.wifiOnly) }
    val hlsQuality = remember { mutableIntStateOf(Svc.prefs.hlsQuality) }
    val autoNext = remember { mutableStateOf(Svc.prefs.autoNext) }
    val resize = remember { mutableIntStateOf(Svc.prefs.resizeMode) }
    val srcLabelState = remember { mutableStateOf(Svc.prefs.sourceLabel) }
    val confirmAllState = remember { mutableStateOf(false) }
    var confirmAll by confirmAllState
    val confirmLogoutState = remember { mutableStateOf(false) }
    val confirmLogout by confirmLogoutState
    // Runs once while the tab stays in composition; any exception from the request leaves me as
    // null instead of failing the screen.
    LaunchedEffect(Unit) { me = try { Svc.api.me() } catch (e: Exception) { null } }

    val items by Svc.store.items.collectAsState()
    val states by Dl.states.collectAsState()
    // Remembered, so progress is read once per entry into composition and is not refreshed on
    // recomposition.
    val progList = remember { Svc.prefs.allProgress() }
    val watchedMs = progList.sumOf { it.posMs }
    // Counts distinct non-null titleIds: entries with titles A, A, null and B give 2.
    val started = progList.mapNotNull { it.titleId }.toSet().size
    // An item counts as downloaded only when its content has a state whose completed flag is true;
    // items with no state count as not downloaded.
    val downloaded = items.count { states[it.contentId]?.completed == true }
    // Called again on every recomposition, not remembered like progList.
    val used = Dl.usedBytes()

    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // ---- header
        item { ProfileTabItemContent(meState, changeProfile, ctx)(this) }

        // ---- watch stats
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                StatCard(fmtDuration(watchedMs), "izlenen", Modifier.weight(1f))
                StatCard("$started", "başlanan", Modifier.weight(1f))
                StatCard("$downloaded", "indirilen", Modifier.weight(1f))
            }
        }

        // ---- birlikte izle tile
        item {
            Column {
                Row(Modifier.fillMaxWidth().clickable { openBirlikte() }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Birlikte İzle", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Text("Odaya katıl, beraber izle", color = muted, fontSize = 12.sp,
                            modifier = Modifier.padding(top = 2.dp))
                    }
                    Text("›", color = muted, fontSize = 22.sp)
                }
            }
        }

        // ---- storage and download settings
        item { SectionLabel("Depolama") }
        item { ProfileTabDownloadSettings(downloaded, used, goDownloads, wifiOnly, hlsQuality, confirmAllState) }

        // ---- playback
        item { SectionLabel("Oynatıcı") }
        item { ProfileTabPlayerSettings(autoNext, resize, srcLabelState) }

        // ---- account
        item { SectionLabel("Diğer") }
        item(content = ProfileTabCardItem(ctx, confirmLogoutState))
    }

    // On confirm, removes every download through Downloads.removeAll before closing the dialog.
    if (confirmAll) AlertDialog(
        onDismissRequest = ProfileTabCancelConfirmAll(confirmAllState),
        confirmButton = { TextButton(onClick = ProfileTabRemoveAll(ctx, confirmAllState)) {
            Text("Tümünü kaldır", color = Red, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = ProfileTabCancelConfirmAll(confirmAllState)) { Text("Vazgeç") } },
        title = { Text("Sil") }, text = { Text("Cihazdaki bütün indirilenler silinir. Emin misin?") }
    )
    // The flag is cleared before logout() runs, so the dialog is already dismissed by the time the
    // caller handles the logout.
    if (confirmLogout) AlertDialog(
        onDismissRequest = ProfileTabDismissLogout(confirmLogoutState),
        confirmButton = { TextButton(onClick = ProfileTabConfirmLogout(logout, confirmLogoutState)) {
            Text("Çıkış Yap", color = Red, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = ProfileTabDismissLogout(confirmLogoutState)) { Text("Vazgeç") } },
        title = { Text("Çıkış") }, text = { Text("Hesaptan çıkılsın mı?") }
    )
}
