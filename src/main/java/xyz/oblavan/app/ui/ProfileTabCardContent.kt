/*
 * Builds three rows: two pass openInBrowser a site path, and one raises the logout confirmation
 * flag that the caller owns.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import xyz.oblavan.app.Svc

@Composable
fun ColumnScope.ProfileTabCardContent(ctx: Context, confirmLogout: MutableState<Boolean>) {
    SettingsRow("Siteyi aç", Svc.prefs.baseUrl.removePrefix("https://"),
        onClick = { openInBrowser(ctx, "/anasayfa") }) {
        Icon(Icons.Rounded.OpenInBrowser, null, tint = Color(0xFF9A9A9A))
    }
    SettingsDivider()
    SettingsRow("Üyelik planları", "Plan başvurusu siteden yapılır",
        onClick = { openInBrowser(ctx, "/planlar") }) {
        Icon(Icons.Rounded.OpenInBrowser, null, tint = Color(0xFF9A9A9A))
    }
    SettingsDivider()
    // This row only sets confirmLogout to true and does not log out itself.
    SettingsRow("Çıkış yap", titleColor = red, onClick = remember { { confirmLogout.value = true } })
}
