/*
 * Suspends until the logout step finishes, then resets navigation to the "welcome" route.
 */
package xyz.oblavan.app.ui

import androidx.navigation.NavHostController
import xyz.oblavan.app.Svc

suspend fun logout(nav: NavHostController) {
    doLogout()
    resetTo(nav, "welcome")
}

/** Ends the session on the server (when it can be reached) and forgets it on this device. */
suspend fun doLogout() {
    try { Svc.api.logout() } catch (e: Exception) { }
    Svc.cookies.clear()
    Svc.prefs.clearSession()
}

/** Navigates to [route] and clears the whole back stack under it. */
fun resetTo(nav: NavHostController, route: String) {
    nav.navigate(route) { popUpTo(nav.graph.id, PopUpToInclusive) }
}
