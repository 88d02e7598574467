/*
 * Small helpers that several screens share: the app logo and opening a site page of the server
 * in the browser.
 */
package xyz.oblavan.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import xyz.oblavan.app.R
import xyz.oblavan.app.Svc

/** The app logo, drawn in its own colours. */
val logoIcon: Painter @Composable get() = painterResource(R.drawable.logo)

/** Opens `{base}{path}` (a page of the server's web site) in the browser. */
fun openInBrowser(ctx: Context, path: String) {
    val i = Intent(Intent.ACTION_VIEW, Uri.parse(Svc.prefs.baseUrl + path)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try { ctx.startActivity(i) } catch (e: ActivityNotFoundException) { }
}
