/*
 * Suspends until the logout step finishes, then resets navigation to the "welcome" route.
 */
package xyz.oblavan.app.ui

import androidx.navigation.NavHostController

suspend fun logout(nav: NavHostController) {
    doLogout()
    resetTo(nav, "welcome")
}
