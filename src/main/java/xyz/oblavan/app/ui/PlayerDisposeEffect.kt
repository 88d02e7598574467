/*
 * Tears down the player screen when its DisposableEffect leaves composition: it saves progress for
 * the current queue item, unhooks the event listener and the picture-in-picture consumer, releases
 * the ExoPlayer, and returns system bars, brightness and orientation to their defaults. Steps that
 * read the player come before release.
 */
package xyz.oblavan.app.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer

/** Oynatıcı çıkarken serbest bırakma (DisposableEffect onDispose içeriği). */
class PlayerDisposeEffect(
    private val exo: ExoPlayer,
    private val indexState: State<Int>,
    private val listener: PlayerListener,
    private val activity: Activity?,
    private val pipConsumer: Consumer<PictureInPictureModeChangedInfo>,
    private val insetsCtrl: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // İlerlemeyi kaydet.
        saveProgress(exo, Playback.queue.getOrNull(indexState.value))
        // Detached before release so PlayerListener no longer reacts to this player.
        exo.removeListener(listener)
        (activity as? ComponentActivity)?.removeOnPictureInPictureModeChangedListener(pipConsumer)
        // After release this ExoPlayer instance must not be used again.
        exo.release()
        insetsCtrl?.show(WindowInsetsCompat.Type.systemBars())
        // Ekran parlaklığını cihaz ayarına bırak + sistem yön kuralını geri al
        activity?.let { a ->
            a.window.attributes = a.window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
        }
        // UNSPECIFIED lets the system choose the orientation again.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
