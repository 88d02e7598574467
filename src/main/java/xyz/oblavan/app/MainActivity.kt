/*
 * Single activity that hosts the Compose UI behind nested splash, update and network gates, and
 * turns incoming links into a room selection. It also ties update polling and progress sync to
 * visibility: onStart marks the app as in the foreground, checks for updates and syncs progress,
 * while onStop clears the foreground flag and flushes progress.
 */
package xyz.oblavan.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import xyz.oblavan.app.data.ProgressSync
import xyz.oblavan.app.ui.AppNav
import xyz.oblavan.app.ui.OblavanTheme
import xyz.oblavan.app.ui.Deep
import xyz.oblavan.app.ui.NetGate
import xyz.oblavan.app.ui.SplashGate
import xyz.oblavan.app.ui.UpdateGate
import xyz.oblavan.app.update.Updater

class MainActivity : ComponentActivity() {
    override fun onStop() {
        super.onStop()
        Updater.foreground = false
        ProgressSync.flushAsync()      // ilerlemeyi kaydet
    }
    override fun onStart() {
        super.onStart()
        Updater.foreground = true
        Updater.check()
        ProgressSync.syncAsync()       // ilerlemeyi eşitle
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }
    private fun handleLink(i: Intent?) {
        // An intent with no data yields nothing. Only a path whose first segment is oda and which
        // has a second segment sets the room, lowercased; for example /oda/ABC sets abc.
        val segs = i?.data?.pathSegments ?: return
        // /oda/{roomId}  → sohbet odası
        if (segs.size >= 2 && segs[0] == "oda") Deep.room.value = segs[1].lowercase()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles the launching intent here; later intents arrive through onNewIntent.
        handleLink(intent)
        setContent { OblavanTheme { Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            SplashGate { UpdateGate { NetGate { AppNav() } } }
        } } }
    }
}
