/*
 * Builds the app's main screen: a four-tab bottom navigation bar over the Home, Search, Downloads
 * and Profile content, plus an offline banner and a notification-permission helper. MainScreen
 * shows the cached catalog at once, then refreshes favourites, watch progress and the catalog
 * whenever connectivity comes back. Tab switches are plain integer state that the bar items and
 * child tabs write to, and a `when` on that integer picks which tab to draw. A 401 from the
 * catalog request is sent to the caller's logout callback.
 */
package xyz.oblavan.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.ApiException
import xyz.oblavan.app.data.Favs
import xyz.oblavan.app.data.ProgressSync

/**
 * Navigation out of this screen only goes through the callbacks, so the caller decides what
 * opening a title, the player or a profile change does.
 */
@Composable
fun MainScreen(
    openTitle: (Int) -> Unit,
    openPlayer: () -> Unit,
    changeProfile: () -> Unit,
    logout: () -> Unit,
    openBirlikte: () -> Unit = {},
    openSeries: (Int) -> Unit = {},
) {
    // Collecting the flow as state lets a connectivity change recompose the screen and restart the
    // effect keyed on it below.
    val online by Svc.online.collectAsState()
    // Çevrimdışıysa açılış İndirilenler sekmesinde
    var tab by rememberSaveable { mutableStateOf(if (Svc.online.value) 0 else 2) }
    // Açılışta önbelleği hemen ver
    var catalog by remember { mutableStateOf(Svc.api.cachedCatalog()) }

    // Keyed on Unit, so this reload runs once each time MainScreen enters composition, whether
    // online or not.
    LaunchedEffect(Unit) { Favs.reload() }
    // Keyed on online, so every switch back to online starts a new sync round, and going offline
    // cancels the round still running.
    LaunchedEffect(online) {
        // Çevrimdışıyken sunucuya istek deneme
        if (!online) return@LaunchedEffect
        // These syncs run as child coroutines at the same time as the catalog request, so a slow
        // sync does not hold up the catalog.
        launch { Favs.sync() }
        // İzleme ilerlemesini de eşitle
        launch { ProgressSync.sync() }
        try {
            // Only a successful fetch replaces the catalog, which keeps the cached one on screen
            // while the request is in flight.
            catalog = Svc.api.catalog()
        } catch (e: ApiException) {
            // 401 = oturum geçersiz → çıkış
            if (e.status == 401) logout()
        } catch (e: Exception) {
            // diğer hatalar yok sayılır, önbellekteki katalog kalır
        }
    }

    Scaffold(
        containerColor = bg,
        bottomBar = {
            NavigationBar(containerColor = bg) {
                // One color set is built and shared by all four items, so they look the same.
                val nic = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color.White, selectedTextColor = Color.White,
                    indicatorColor = Color(0xFF2A2A2E), unselectedIconColor = muted,
                    unselectedTextColor = muted,
                )
                // Each item's index must match its branch in the when below, or the highlighted
                // icon and the content shown will not line up.
                NavigationBarItem(selected = tab == 0, onClick = { tab = 0 },
                    icon = { Icon(Icons.Outlined.LocalFireDepartment, null) },
                    label = { Text("Öne Çıkanlar") }, colors = nic)
                NavigationBarItem(selected = tab == 1, onClick = { tab = 1 },
                    icon = { Icon(Icons.Default.Search, null) },
                    label = { Text("Ara") }, colors = nic)
                NavigationBarItem(selected = tab == 2, onClick = { tab = 2 },
                    icon = { Icon(Icons.Outlined.Download, null) },
                    label = { Text("İndirilenler") }, colors = nic)
                NavigationBarItem(selected = tab == 3, onClick = { tab = 3 },
                    icon = { Icon(Icons.Default.AccountCircle, null) },
                    label = { Text("Profil") }, colors = nic)
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // The else branch covers 3 and any other value, so an unexpected index falls back to
            // Profile.
            when (tab) {
                // The three lambdas are positional and jump to tabs 2, 1 and 3 in that order, so
                // reordering HomeTab's parameters would silently rewire them.
                0 -> HomeTab(
                    catalog,
                    online,
                    openTitle,
                    { tab = 2 },
                    { tab = 1 },
                    { tab = 3 },
                    openSeries,
                )
                1 -> SearchTab(catalog, openTitle)
                2 -> DownloadsTab(openPlayer)
                else -> ProfileTab(changeProfile, logout, { tab = 2 }, openBirlikte)
            }
        }
    }
}

// ─── Çevrimdışı şeridi ─────────────────────────────────────────────────
// onClick null ise düğme gösterilmez.
@Composable
fun OfflineBanner(onClick: (() -> Unit)?) {
    // Giving the text weight 1f makes it take the leftover width, which pushes the optional button
    // to the right edge.
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF3A2A08)).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Çevrimdışısın. İndirdiklerini izleyebilirsin.",
            color = Color(0xFFFFC15C), fontSize = 13.sp, modifier = Modifier.weight(1f))
        if (onClick != null) TextButton(onClick = onClick) { Text("Daha fazla", color = Color.White, fontSize = 13.sp) }
    }
}

/** Android 13+ üzerinde verilmemişse bildirim iznini isteyen bir işlev döndürür. */
@Composable
fun rememberNotifPermission(): () -> Unit {
    val ctx = LocalContext.current
    // The result callback is empty, so granting or denying the permission changes nothing here.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // The check runs each time the returned function is called, not during composition, so a
    // permission granted in the meantime stops any new prompt.
    return {
        // Below API 33 the branch is skipped and no request is made.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
