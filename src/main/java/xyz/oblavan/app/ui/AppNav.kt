/*
 * The app's navigation graph. The start screen follows the stored session: welcome for a new user,
 * the profile picker while no profile is picked, else the main screen. A room code from a link
 * (Deep.room) opens that room once somebody is logged in with a profile picked. A stored login that
 * the server no longer knows goes back to welcome.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import xyz.oblavan.app.Svc

@Composable
fun AppNav() {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val start = remember {
        when {
            !Svc.prefs.loggedIn -> "welcome"
            Svc.prefs.profileId <= 0 -> "profiles"
            else -> "main"
        }
    }
    val out: () -> Unit = { scope.launch { logout(nav) } }
    // A stored login whose session the server no longer knows logs out; offline keeps it.
    LaunchedEffect(Unit) {
        if (Svc.prefs.loggedIn && !runCatching { Svc.api.sessionActive() }.getOrDefault(true)) logout(nav)
    }

    NavHost(nav, startDestination = start) {
        composable("welcome") { WelcomeScreen(onLogin = { nav.navigate("login") }) }
        composable("login") { LoginScreen(onDone = { resetTo(nav, "profiles") }, onBack = { nav.popBackStack() }) }
        composable("profiles") { ProfilesScreen(onPicked = { resetTo(nav, "main") }, onLogout = out) }
        composable("main") {
            MainScreen(
                openTitle = { nav.navigate("detail/$it") },
                openPlayer = { nav.navigate("player") },
                changeProfile = { nav.navigate("profiles") },
                logout = out,
                openBirlikte = { nav.navigate("birlikte") },
                openSeries = { nav.navigate("series/$it") },
            )
        }
        composable("series/{id}") { e ->
            SeriesScreen(e.arguments?.getString("id")?.toIntOrNull() ?: 0, back = { nav.popBackStack() }, openTitle = { nav.navigate("detail/$it") })
        }
        composable("player") { PlayerScreen(onExit = { nav.popBackStack() }) }
        composable("birlikte") { BirlikteScreen(onBack = { nav.popBackStack() }, openRoom = { nav.navigate("room/$it") }) }
        composable("room/{code}") { RoomScreen(it.arguments?.getString("code").orEmpty(), onExit = { nav.popBackStack() }) }
        composable("detail/{id}", listOf(navArgument("id") { type = NavType.IntType })) {
            DetailScreen(it.arguments?.getInt("id") ?: 0, back = { nav.popBackStack() },
                openPlayer = { nav.navigate("player") }, openTitle = { id -> nav.navigate("detail/$id") })
        }
    }

    val room by Deep.room.collectAsState()
    // The room waits in Deep.room until somebody is logged in with a profile picked.
    val at = nav.currentBackStackEntryAsState().value?.destination?.route
    LaunchedEffect(room, at) {
        if (at !in listOf(null, "welcome", "login", "profiles")) room?.let { nav.navigate("room/$it"); Deep.room.value = null }
    }
}
