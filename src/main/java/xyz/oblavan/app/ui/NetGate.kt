/*
 * Wraps screen content and shows an alert over it while Svc.online is false, with the wording
 * chosen by Svc.hasNetwork: with a network it points at the server, and without one at the
 * connection. Two remembered flags track whether the user has closed the alert and whether an
 * outage actually happened.
 */
package xyz.oblavan.app.ui

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import xyz.oblavan.app.Svc

/**
 * Çevrimdışı / sunucu erişilemez durumunu yakalayıp kullanıcıyı bilgilendiren
 * sarmalayıcı. Bağlantı kopunca bir pop-up açar (kullanıcı durduğu yerde kalır).
 * Bağlantı geri gelince pop-up kendiliğinden kapanır.
 */
@Composable
fun NetGate(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // Each change of this value restarts the effect below, so every new drop reopens the alert.
    val online by Svc.online.collectAsState()
    val hasNet by Svc.hasNetwork.collectAsState()
    // Set by the button or by a dismiss request, and it hides the alert only until the next
    // offline transition.
    var dismissed by remember { mutableStateOf(false) }
    // Keeps the reconnect toast from showing when the screen first composes already online.
    var wasOffline by remember { mutableStateOf(false) }

    LaunchedEffect(online) {
        if (online) {
            // For example, true→false→true sets the flag, then shows the toast once and clears it.
            if (wasOffline) Toast.makeText(ctx, "Bağlantı yeniden kuruldu", Toast.LENGTH_SHORT).show()
            wasOffline = false
            dismissed = false
        } else {
            wasOffline = true
            dismissed = false   // yeni bir kopma = popup tekrar göster
        }
    }

    // Content is composed first so the alert draws on top and the current screen stays in place.
    content()

    if (!online && !dismissed) {
        AlertDialog(
            onDismissRequest = { dismissed = true },
            confirmButton = { TextButton(onClick = { dismissed = true }) { Text("Tamam") } },
            title = { Text(if (hasNet) "Sunucuya ulaşılamıyor" else "İnternet bağlantısı kesildi") },
            text = {
                Text(
                    if (hasNet)
                        "Oblavan sunucusuna şu an bağlanılamıyor. Bağlantı gelince otomatik devam edeceğiz; bu sırada indirdiğin içerikleri izleyebilirsin."
                    else
                        "İnternet bağlantın koptu. Bağlantı yeniden kurulunca otomatik devam edeceğiz; bu sırada indirdiğin içerikleri izleyebilirsin."
                )
            },
            containerColor = panel, titleContentColor = Color.White, textContentColor = Color(0xFFD0D0D0),
        )
    }
}
