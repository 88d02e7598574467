/*
 * Shows its content and, over it, what Updater.state holds: an offered update (with "Sonra" unless
 * it is mandatory), the unknown-sources permission step, the download progress, the install and a
 * failure with a retry. Coming back to the app hands over to Updater.resumed.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import xyz.oblavan.app.update.UpdateState
import xyz.oblavan.app.update.Updater

/**
 * Draws content first, then, unless the state is None, an undismissable AlertDialog over it. The
 * dialog's title, body, confirm action and optional "Sonra" button are all chosen from the same
 * state s.
 */
@Composable
fun UpdateGate(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val state by Updater.state.collectAsState()
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and onDispose removes the
    // old one. Every ON_RESUME calls Updater.resumed, including the return from the
    // unknown-sources settings screen.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) Updater.resumed(ctx) }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    content()

    // Copied into a local val because a delegated property cannot be smart cast; the `is` checks
    // below need a stable value.
    val s = state
    // The return comes after content(), so the content is always drawn. Only the None state leaves
    // nothing on top of it.
    if (s is UpdateState.None) return
    // There is no dismiss button while the update is mandatory, downloading or installing. In any
    // other state "Sonra" calls Updater.later.
    val later: (@Composable () -> Unit)? =
        if (Updater.mandatory || s is UpdateState.Downloading || s is UpdateState.Installing) null
        else ({ TextButton(onClick = { Updater.later() }) { Text("Sonra") } })
    // Builds a title paired with an optional (label, action). Required and Failed both call
    // Updater.start. Downloading and the else branch (Installing or any other state) get no
    // confirm button.
    val (title, action) = when (s) {
        is UpdateState.Required -> "Yeni sürüm: ${s.version}" to ("Güncelle" to { Updater.start(ctx) })
        is UpdateState.NeedPermission -> "Kurulum izni gerekli" to ("İzin ver" to { Updater.openPermissionSettings(ctx) })
        is UpdateState.Failed -> "Güncelleme başarısız" to ("Tekrar dene" to { Updater.start(ctx) })
        is UpdateState.Downloading -> "Güncelleme indiriliyor" to null
        else -> "Güncelleme kuruluyor" to null
    }
    // The dismiss request is empty, so back presses and taps outside leave the dialog open. Only
    // the buttons or a new Updater.state change it.
    AlertDialog(
        onDismissRequest = { },
        title = { Text(title) },
        text = {
            Column {
                when (s) {
                    is UpdateState.Required -> Text(if (Updater.mandatory) "Devam etmek için uygulamayı güncellemelisin." else "Uygulamanın yeni bir sürümü var.")
                    is UpdateState.NeedPermission -> Text("Güncellemeyi kurmak için bu uygulamaya bilinmeyen kaynaklardan yükleme izni ver, sonra geri dön.")
                    is UpdateState.Failed -> Text(s.message)
                    is UpdateState.Downloading -> {
                        // With a known total the fraction is done/total clamped to 0..1: done 512
                        // of 2048 gives 0.25, shown as "%25". With a total of 0 or less the bar
                        // stays at 0 and the text shows whole kilobytes, e.g. done 3072 gives "3
                        // KB".
                        val f = if (s.total > 0) (s.done.toFloat() / s.total).coerceIn(0f, 1f) else 0f
                        Text(if (s.total > 0) "%${(f * 100).toInt()}" else "${s.done / 1024} KB")
                        LinearProgressIndicator(progress = { f }, Modifier.fillMaxWidth().padding(top = 8.dp), color = red)
                    }
                    else -> LinearProgressIndicator(Modifier.fillMaxWidth(), color = red)
                }
            }
        },
        confirmButton = { action?.let { (label, go) -> TextButton(onClick = go) { Text(label) } } },
        dismissButton = later,
        containerColor = panel, titleContentColor = Color.White, textContentColor = Color(0xFFD0D0D0),
    )
}
