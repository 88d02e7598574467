/*
 * The player screen: plays the queue that Playback holds. Each item's sources and subtitles come
 * from the server (a download plays from the cache instead), the preferred source first; on an
 * error PlayerListener moves to the next source. Playback resumes from the saved progress, which
 * is saved again on leaving, on pause and at the end. Controls, gestures, side panels (speed,
 * tracks, subtitle style, source, episodes, more), the sleep timer and picture-in-picture are
 * built from the small pieces of this package.
 */
package xyz.oblavan.app.ui

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import coil.compose.AsyncImage
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Source
import xyz.oblavan.app.data.SubTrack
import xyz.oblavan.app.download.Dl
import xyz.oblavan.app.download.pickSource

/** Görüntü modları: PlayerView'in sığdır / doldur (kırp) / uzat kipleri. */
val RESIZE_LABELS = listOf("Sığdır", "Doldur", "Uzat")
/**
 * Kept in the same order as RESIZE_LABELS, so one index picks both the label and the mode: 0 fit,
 * 1 zoom (crop), 2 fill (stretch). Every read coerces the stored index into 0..2.
 */
private val RESIZE_MODES = listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL)
val IcPip: ImageVector get() = Icons.Filled.PictureInPictureAlt
/**
 * The speed panel marks a row selected only when speed equals one of these floats exactly, so any
 * other speed value leaves no row highlighted.
 */
private val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
// Altyazı stili seçenekleri; Prefs'teki indeksler bunlara bakar (renk ARGB olarak saklanır).
private val SUB_SIZES = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
/**
 * subColor keeps the ARGB value itself, not an index. The colour chips find it with indexOf, so a
 * stored colour that is not in this list gives -1 and no chip is selected.
 */
private val SUB_COLORS = listOf(android.graphics.Color.WHITE, android.graphics.Color.YELLOW, android.graphics.Color.CYAN)
/**
 * Indexed by subBg, coerced into 0..2. The middle entry is black with alpha 0x80, which is about
 * half transparent.
 */
private val SUB_BGS = listOf(android.graphics.Color.TRANSPARENT, 0x80000000.toInt(), android.graphics.Color.BLACK)
/**
 * Bottom padding as a fraction of the view height, indexed by subPos coerced into 0..2. A larger
 * fraction lifts the subtitles higher, from 0.03 (low) to 0.2 (high).
 */
private val SUB_POS = listOf(0.03f, 0.08f, 0.2f)

/**
 * Builds the whole player from remembered state, so each value survives recomposition and the same
 * ExoPlayer is kept for as long as the screen is shown. Most state holders are handed to small
 * helper objects that read or write them from gestures, buttons and panels. The screen re-renders
 * by reading those states, and the 500 ms loop below copies position, duration and playing from
 * the player into them.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(onExit: () -> Unit) {
    val ctx = LocalContext.current
    // The cast throws if the composition is not hosted directly in an Activity context. Window
    // brightness, orientation and picture-in-picture all depend on it.
    val activity = ctx as Activity
    val scope = rememberCoroutineScope()
    val exo = remember { ExoPlayer.Builder(ctx).build() }
    // Starts at Playback.index. goTo writes both this state and Playback.index, and the load
    // effect is keyed on this state.
    val index = remember { mutableIntStateOf(Playback.index) }
    // Null means no side panel is open. The strings "speed", "tracks", "substyle", "source",
    // "episodes" and "more" pick the panel content in the when below. While a panel is open the
    // controls never auto-hide.
    val panel = remember { mutableStateOf<String?>(null) }
    // Only a key for the auto-hide effect. Any change to it cancels and restarts the 4-second
    // countdown, so each control interaction keeps the controls visible a little longer.
    val bump = remember { mutableIntStateOf(0) }
    val ui = remember { mutableStateOf(true) }
    val locked = remember { mutableStateOf(false) }
    val lockHint = remember { mutableStateOf(false) }
    val speed = remember { mutableFloatStateOf(1f) }
    val fast = remember { mutableStateOf(false) }
    val autoNext = remember { mutableStateOf(Svc.prefs.autoNext) }
    val resize = remember { mutableIntStateOf(Svc.prefs.resizeMode) }
    val subSize = remember { mutableFloatStateOf(Svc.prefs.subSize) }
    val subColor = remember { mutableIntStateOf(Svc.prefs.subColor) }
    val subBg = remember { mutableIntStateOf(Svc.prefs.subBg) }
    val subEdge = remember { mutableIntStateOf(Svc.prefs.subEdge) }
    val subPos = remember { mutableIntStateOf(Svc.prefs.subPos) }
    // Wall-clock time in milliseconds at which playback pauses; 0 means the timer is off.
    val sleepAt = remember { mutableLongStateOf(0L) }
    val sleepEnd = remember { mutableStateOf(false) }
    val tracks = remember { mutableStateOf<Tracks?>(null) }
    val curSrc = remember { mutableStateOf<Source?>(null) }
    // Cleared at every item load, so the source fallback for a new item starts from an empty set.
    val failed = remember { mutableStateListOf<Int>() }
    val sources = remember { mutableStateOf(listOf<Source>()) }
    val offline = remember { mutableStateOf(false) }
    val subs = remember { mutableStateOf(listOf<SubTrack>()) }
    val ytStart = remember { mutableIntStateOf(0) }
    val ytId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Incrementing it reruns the load effect for the same queue item. The retry button does this
    // when no current source exists.
    val reload = remember { mutableIntStateOf(0) }
    val hud = remember { mutableStateOf<Hud?>(null) }
    // Changed by showHud on every update, so the 1.2-second clear restarts. A HUD stays up until
    // 1.2 s after its last update.
    val hudKey = remember { mutableIntStateOf(0) }
    // Width of the player area in pixels. Double-tap seek and the horizontal scrub use it to
    // decide the side and to scale distance.
    val boxW = remember { mutableIntStateOf(0) }
    // Its sign picks the side of the seek flash: above 0 is right and "+", below 0 is left and
    // "−", and 0 hides it. flashKey restarts the 700 ms hide.
    val flashSide = remember { mutableIntStateOf(0) }
    val flashAmt = remember { mutableIntStateOf(0) }
    val flashKey = remember { mutableIntStateOf(0) }
    // Non-null only while the user is scrubbing. It then replaces the player position in the big
    // centre time, the elapsed label and the seek bar.
    val scrubMs = remember { mutableStateOf<Long?>(null) }
    // Plain Ref boxes rather than Compose state, so updating them on every drag event causes no
    // recomposition.
    val dragStart = remember { Ref.LongRef() }
    val dragTotal = remember { Ref.FloatRef() }
    val pos = remember { mutableLongStateOf(0L) }
    val dur = remember { mutableLongStateOf(0L) }
    val playing = remember { mutableStateOf(false) }
    val inPip = remember { mutableStateOf(false) }
    val audio = remember { ctx.getSystemService(AudioManager::class.java) }
    // Current music volume as a fraction of the stream maximum. coerceAtLeast(1) prevents division
    // by zero. Example: step 7 of 15 gives about 0.467.
    val vol = remember { mutableFloatStateOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)) }
    // A negative window brightness means the system value is used. In that case the slider starts
    // from 0.5 instead.
    val bright = remember { mutableFloatStateOf(activity.window.attributes.screenBrightness.takeIf { it >= 0f } ?: 0.5f) }
    val hold = remember { HoldForSpeed(scope, exo, locked, fast, speed) }
    val listener = remember {
        // Built once, so the same instance that is added to the player here is the one handed to
        // PlayerDisposeEffect for cleanup.
        PlayerListener(index, exo, sleepEnd, onExit, autoNext, index, tracks, curSrc, failed, sources, offline, ctx, subs, ytStart, ytId, error)
    }

    // Runs once when the screen enters. It attaches the player listener and the PiP listener,
    // hides the system bars and forces landscape. PlayerDisposeEffect gets the same player,
    // listener, consumer and insets controller, so it works on exactly the objects set up here.
    DisposableEffect(Unit) {
        exo.addListener(listener)
        // While in picture-in-picture, the skip buttons, the controls overlay and the side panel
        // are all hidden.
        val pip = Consumer<PictureInPictureModeChangedInfo> { inPip.value = it.isInPictureInPictureMode }
        (activity as? ComponentActivity)?.addOnPictureInPictureModeChangedListener(pip)
        val insets = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // With this behaviour a swipe shows the bars briefly, and they hide again on their own.
        insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets.hide(WindowInsetsCompat.Type.systemBars())
        // Allows either landscape direction, following the device sensor.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        PlayerDisposeEffect(exo, index, listener, activity, pip, insets)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // On ON_PAUSE the progress is saved. On ON_STOP playback pauses. Entering picture-in-picture
    // pauses the activity without stopping it, so progress is saved there while playback goes on.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_PAUSE) saveProgress(exo, Playback.queue.getOrNull(index.intValue))
            if (e == Lifecycle.Event.ON_STOP) exo.pause()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        PlayerLifecycleDispose(lifecycleOwner, obs)
    }

    // Sıradaki öğeyi yükle: indirilmişse önbellekten, değilse sunucunun kaynaklarından.
    LaunchedEffect(index.intValue, reload.intValue) {
        // The effect is keyed on index and reload. Changing either one cancels this run, including
        // a server call in flight, and starts over. An index outside the queue loads nothing.
        val cur = Playback.queue.getOrNull(index.intValue) ?: return@LaunchedEffect
        // Resumes from the saved position unless at least 95% was watched. Example: saved fraction
        // 0.97 gives a start at 0, while 0.40 with posMs 600000 starts at 10 minutes.
        val resume = Svc.prefs.getProgress(cur.key)?.takeIf { it.fraction < 0.95f }?.posMs ?: 0L
        // Clears the previous item's error, source and source list before loading, so stale values
        // are never shown for the new item.
        failed.clear(); error.value = null; curSrc.value = null; sources.value = emptyList()
        val off = playerOfflineSource(cur)
        offline.value = off != null
        // The cached source plays with no server call. sources stays empty and offline is true,
        // which hides the source button.
        if (off != null) { exo.setMediaSource(off, resume); exo.prepare(); exo.play(); return@LaunchedEffect }
        try {
            // An episodeId of 0 or less is sent as null. The call returns the source list and the
            // subtitle tracks as a pair.
            val (list, st) = Svc.api.sourcesFull(cur.titleId, cur.episodeId.takeIf { it > 0 })
            // subs must be set before startSource, because startSource reads subs.value to
            // side-load the subtitle files.
            sources.value = list; subs.value = st
            val s = pickSource(list)
            if (s == null) error.value = "Bu bölüm için kaynak yok"
            else startSource(exo, curSrc, subs, ytStart, ytId, s, resume)
        } catch (e: Exception) { error.value = e.message ?: "Kaynak alınamadı" }
    }
    // Konum/süre göstergesi ve uyku zamanlayıcısı.
    LaunchedEffect(Unit) {
        // Polls the player every 500 ms for as long as the screen is composed. An unknown duration
        // (negative) is shown as 0.
        while (true) {
            pos.longValue = exo.currentPosition; dur.longValue = exo.duration.coerceAtLeast(0L); playing.value = exo.isPlaying
            // The range 1..now is true only when a timer is set and its time has passed. Resetting
            // sleepAt to 0 makes it fire once.
            if (sleepAt.longValue in 1..System.currentTimeMillis()) { sleepAt.longValue = 0L; exo.pause() }
            delay(500)
        }
    }
    // Hides the controls 4 s after they appear, but only when no panel is open. A change to ui,
    // bump or panel restarts the wait. Example: a tap at 0 s and a bump at 3 s hide them at 7 s.
    LaunchedEffect(ui.value, bump.intValue, panel.value) { if (ui.value && panel.value == null) { delay(4000); ui.value = false } }
    // Clears the HUD 1.2 s after the last showHud. On first composition it only sets an
    // already-null value.
    LaunchedEffect(hudKey.intValue) { delay(1200); hud.value = null }
    LaunchedEffect(flashKey.intValue) { delay(700); flashSide.intValue = 0 }
    LaunchedEffect(lockHint.value) { if (lockHint.value) { delay(3000); lockHint.value = false } }
    // Enabled only while a panel is open, where back closes the panel. Otherwise back falls
    // through to the default handling.
    BackHandler(panel.value != null, ClosePanel(panel))

    // Read from Playback.queue on every recomposition. It is null when index is outside the queue.
    val cur = Playback.queue.getOrNull(index.intValue)
    val queueSize = Playback.queue.size
    Box(
        Modifier.fillMaxSize().background(Color.Black).onSizeChanged { boxW.intValue = it.width }
            .pointerInput(Unit) {
                // This block is keyed on Unit, so taps are detected even when locked; the handlers
                // get locked and decide for themselves. Because onDoubleTap is given, onTap fires
                // only after the double-tap timeout.
                detectTapGestures(
                    onDoubleTap = DoubleTapSeek(locked, boxW, exo, flashSide, flashAmt, flashKey),
                    onPress = { with(hold) { onPress(it) } },
                    onTap = TapToggleUi(locked, lockHint, ui, bump),
                )
            }
            .pointerInput(locked.value) {
                // Keyed on locked, so locking restarts the block. The horizontal drag is then not
                // detected at all. The four handlers are start, end (commit), cancel and move, in
                // that order.
                if (!locked.value) detectHorizontalDragGestures(DragStart(dragStart, exo, dragTotal), CommitScrub(scrubMs, exo), CancelScrub(scrubMs), ScrubDrag(dragTotal, exo, dragStart, boxW, scrubMs))
            }
            .pointerInput(locked.value) {
                // Sol yarı parlaklık, sağ yarı ses; yukarı kaydırmak artırır.
                if (!locked.value) detectVerticalDragGestures { ch, dy ->
                    val d = -dy / size.height
                    if (ch.position.x < size.width / 2) {
                        // The new target is the current brightness plus d. The HUD then shows
                        // bright.floatValue as it stands after the call.
                        BrightnessChanged(activity, bright, bump)(bright.floatValue + d)
                        showHud(hud, hudKey, "Parlaklık", bright.floatValue)
                    } else {
                        VolumeChanged(audio, vol, bump)(vol.floatValue + d)
                        showHud(hud, hudKey, "Ses", vol.floatValue)
                    }
                }
            }
    ) {
        // update runs again whenever the states it reads change, so a change to resize or to any
        // subtitle style is applied to the existing view without rebuilding it.
        AndroidView(factory = PlayerViewFactory(exo), modifier = Modifier.fillMaxSize(), update = { v ->
            v.resizeMode = RESIZE_MODES[resize.intValue.coerceIn(0, 2)]
            v.subtitleView?.apply {
                // subEdge is passed unchanged as the edge type, so the Kenar chip index must equal
                // the caption style's edge-type value. The window colour is transparent and the
                // edge colour is black.
                setStyle(CaptionStyleCompat(subColor.intValue, SUB_BGS[subBg.intValue.coerceIn(0, 2)], android.graphics.Color.TRANSPARENT, subEdge.intValue, android.graphics.Color.BLACK, null))
                // Scales the default text size. Example: subSize 1.25 makes subtitles 25% larger
                // than the default.
                setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * subSize.floatValue)
                setBottomPaddingFraction(SUB_POS[subPos.intValue.coerceIn(0, 2)])
            }
        })

        scrubMs.value?.let { Text(hms(it), Modifier.align(Alignment.Center), Color.White, 32.sp, fontWeight = FontWeight.Bold) }
        // Shows the amount the double tap just skipped, on the side that was tapped.
        if (flashSide.intValue != 0) Text(
            (if (flashSide.intValue > 0) "+" else "−") + "${flashAmt.intValue} sn",
            Modifier.align(if (flashSide.intValue > 0) Alignment.CenterEnd else Alignment.CenterStart).padding(48.dp), Color.White, 18.sp
        )
        if (fast.value) Text("2× ▶▶", Modifier.align(Alignment.TopCenter).padding(16.dp), Color.White, fontWeight = FontWeight.Bold)
        hud.value?.let { h ->
            Column(Modifier.align(Alignment.Center).clip(RoundedCornerShape(10.dp)).background(Color(0xAA000000)).padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(h.label, color = Color.White)
                // When frac is null, only the label is shown, with no bar.
                h.frac?.let { LinearProgressIndicator({ it }, Modifier.width(140.dp).padding(top = 8.dp), color = red) }
            }
        }
        // The unlock button appears only while locked and while the hint is visible, which lasts
        // at most 3 s.
        if (locked.value && lockHint.value) IconButton({ locked.value = false; lockHint.value = false }, Modifier.align(Alignment.TopStart).padding(16.dp)) {
            Icon(Icons.Filled.LockOpen, "Kilidi aç", tint = Color.White)
        }

        // Intro ve jenerik işaretleri: öğeninkiler, yoksa kaynağınkiler (saniye).
        val introS = cur?.introStart ?: curSrc.value?.introStart
        val introE = cur?.introEnd ?: curSrc.value?.introEnd
        val credits = cur?.creditsStart ?: curSrc.value?.creditsStart
        // Shown while pos is in [introS, introE) ms. Example: intro 30 to 90 s shows it from 30000
        // to 89999 ms. A tap seeks to the intro end.
        if (!locked.value && !inPip.value && introS != null && introE != null && pos.longValue in (introS * 1000).toLong() until (introE * 1000).toLong())
            Button({ exo.seekTo((introE * 1000).toLong()) }, Modifier.align(Alignment.BottomEnd).padding(24.dp, 96.dp),
                colors = ButtonDefaults.buttonColors(Color.White, Color.Black), content = PlayerScreenLambdas.skipIntroLabel)
        else if (!locked.value && !inPip.value && credits != null && index.intValue < queueSize - 1 && pos.longValue >= credits * 1000)
            Button(PlayerNextTrack(index, exo, index), Modifier.align(Alignment.BottomEnd).padding(24.dp, 96.dp),
                colors = ButtonDefaults.buttonColors(Color.White, Color.Black)) { Text("Sonraki bölüm", fontWeight = FontWeight.Bold) }

        // The control overlay appears only when the controls are visible and the screen is neither
        // locked nor in picture-in-picture.
        if (ui.value && !locked.value && !inPip.value) Box(Modifier.fillMaxSize().background(Color(0x73000000))) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(ExitClick(onExit), content = PlayerScreenLambdas.backIcon)
                Column(Modifier.weight(1f)) {
                    Text(cur?.title.orEmpty(), color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
                    // isNullOrBlank is true for a null cur, so cur is non-null inside this branch.
                    if (!cur?.subtitle.isNullOrBlank()) Text(cur!!.subtitle, color = muted, fontSize = 12.sp, maxLines = 1)
                }
                IconButton(EnterPipClick(activity, ctx), content = PlayerScreenLambdas.pipIcon)
                IconButton(LockClick(locked, lockHint), content = PlayerScreenLambdas.lockIcon)
                IconButton(MoreClick(panel), content = PlayerScreenLambdas.settingsIcon)
            }
            Row(Modifier.align(Alignment.Center), Arrangement.spacedBy(24.dp), Alignment.CenterVertically) {
                if (queueSize > 1) IconButton(PrevItem(index, exo, index, bump)) { Icon(Icons.Filled.SkipPrevious, "Önceki", tint = Color.White) }
                IconButton(Rewind(exo, bump)) { Icon(Icons.Filled.Replay10, "10 sn geri", tint = Color.White) }
                IconButton(PlayPause(exo, bump), Modifier.size(64.dp)) {
                    Icon(if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing.value) "Duraklat" else "Oynat", Modifier.size(48.dp), Color.White)
                }
                IconButton(Forward(exo, bump)) { Icon(Icons.Filled.Forward10, "10 sn ileri", tint = Color.White) }
                if (queueSize > 1) IconButton(NextItem(index, exo, index, bump)) { Icon(Icons.Filled.SkipNext, "Sonraki", tint = Color.White) }
            }
            Column(Modifier.align(Alignment.BottomCenter).padding(16.dp, 8.dp)) {
                Row {
                    // While scrubbing, the elapsed label shows the scrub target instead of the
                    // current position.
                    Text(hms(scrubMs.value ?: pos.longValue), color = Color.White, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    Text(hms(dur.longValue), color = Color.White, fontSize = 12.sp)
                }
                // Scrubbing only previews the position through scrubMs. ScrubSeek does the actual
                // seek on release.
                SeekBar(scrubMs.value ?: pos.longValue, dur.longValue, ScrubPreview(scrubMs, bump), ScrubSeek(exo, scrubMs, bump))
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    TextButton(SpeedPanel(panel)) { Text("Hız ${speed.floatValue}×", color = Color.White) }
                    TextButton(TracksPanel(panel)) { Text("Ses ve altyazı", color = Color.White) }
                    // Hidden offline, because sources is empty there and there is nothing to
                    // switch to.
                    if (!offline.value) TextButton(SourcePanel(panel)) { Text("Kaynak: ${curSrc.value?.label.orEmpty()}", color = Color.White) }
                    if (queueSize > 1) TextButton(EpisodesPanel(panel)) { Text("Bölümler", color = Color.White) }
                    TextButton(ResizeClick(resize, hud, hudKey)) { Text(RESIZE_LABELS[resize.intValue.coerceIn(0, 2)], color = Color.White) }
                }
            }
        }

        // Drawn after the controls, so it covers them. The side panel is drawn later still and
        // stays on top of it.
        error.value?.let { msg ->
            Column(Modifier.fillMaxSize().background(Color(0xE6000000)).padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(msg, color = Color.White, fontSize = 15.sp)
                Row(Modifier.padding(top = 16.dp), Arrangement.spacedBy(12.dp)) {
                    // With a current source, retry replays that source through SelectSource. When
                    // curSrc is null, for example because the source request failed, reload is
                    // bumped so the load effect runs again.
                    Button(curSrc.value?.let { SelectSource(it, failed, exo, error, curSrc, subs, ytStart, ytId, panel) } ?: { reload.intValue += 1 },
                        colors = ButtonDefaults.buttonColors(red, Color.White), content = PlayerScreenLambdas.retryLabel)
                    // Offered only when there is more than one source to switch to.
                    if (sources.value.size > 1) OutlinedButton(SourceAltPanel(panel), content = PlayerScreenLambdas.otherSourceLabel)
                    OutlinedButton(ExitClick(onExit), content = PlayerScreenLambdas.goBackLabel)
                }
            }
        }

        // Hidden in picture-in-picture without clearing panel, so the same panel shows again on
        // return.
        AnimatedVisibility(panel.value != null && !inPip.value, enter = slideInHorizontally(initialOffsetX = SidePanelIdentity), exit = slideOutHorizontally(targetOffsetX = SidePanelExitOffset)) {
            SidePanel(ClosePanel(panel)) {
                when (panel.value) {
                    "speed" -> {
                        item { PanelTitle("Oynatma hızı") }
                        items(SPEEDS) { f -> PanelRow(if (f == 1f) "Normal" else "$f×", speed.floatValue == f, SetSpeedAction(f, exo, speed, panel)) }
                    }
                    "tracks" -> {
                        val opts = trackOpts(tracks.value)
                        item { PanelTitle("Ses") }
                        items(opts.filter { it.type == C.TRACK_TYPE_AUDIO }) { PanelRow(it.label, it.selected, OverrideTrack(exo, it, panel)) }
                        item { PanelTitle("Altyazı") }
                        // The "off" row is selected when no text track is selected.
                        item { PanelRow("Kapalı", opts.none { it.type == C.TRACK_TYPE_TEXT && it.selected }, DisableTextTrack(exo, panel)) }
                        items(opts.filter { it.type == C.TRACK_TYPE_TEXT }) { PanelRow(it.label, it.selected, SelectTrack(exo, it, panel)) }
                        item { PanelRow("Altyazı stili ›", false, SelectSubstyle(panel)) }
                    }
                    "substyle" -> {
                        // Picks the first preset at or above the current size, or the last one if
                        // none. Example: 1.1 gives index 2 (1.25), and 3.0 gives index 4. The −/+
                        // buttons step from this index.
                        val si = SUB_SIZES.indexOfFirst { it >= subSize.floatValue }.let { if (it < 0) SUB_SIZES.lastIndex else it }
                        item { PanelTitle("Altyazı stili") }
                        item {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Boyut", Modifier.weight(1f), Color.White)
                                IconButton(DecreaseSubSize(SUB_SIZES, si, subSize)) { Icon(Icons.Filled.Remove, "Küçült", tint = Color.White) }
                                // Example: subSize 1.25 shows "125%".
                                Text("${(subSize.floatValue * 100).roundToInt()}%", color = Color.White)
                                IconButton(IncreaseSubSize(SUB_SIZES, si, subSize)) { Icon(Icons.Filled.Add, "Büyüt", tint = Color.White) }
                            }
                        }
                        // The stored value is the colour itself, taken from SUB_COLORS by the chip
                        // index.
                        item { ChoiceRow("Renk", listOf("Beyaz", "Sarı", "Camgöbeği"), SUB_COLORS.indexOf(subColor.intValue)) { SetSubColor(SUB_COLORS[it], subColor) } }
                        // Background, edge and position keep the chip index directly.
                        item { ChoiceRow("Arka plan", listOf("Yok", "Yarı saydam", "Siyah"), subBg.intValue) { SetSubBg(it, subBg) } }
                        item { ChoiceRow("Kenar", listOf("Yok", "Kontur", "Gölge"), subEdge.intValue) { SetSubEdge(it, subEdge) } }
                        item { ChoiceRow("Konum", listOf("Alçak", "Normal", "Yüksek"), subPos.intValue) { SetSubPos(it, subPos) } }
                        item { PanelRow("Varsayılana dön", false, ResetSubStyle(subSize, subColor, subBg, subEdge, subPos)) }
                    }
                    "source" -> {
                        item { PanelTitle("Kaynak") }
                        // The current source is matched by id, not by object identity.
                        items(sources.value) { s -> PanelRow(s.label, s.id == curSrc.value?.id, SelectSource(s, failed, exo, error, curSrc, subs, ytStart, ytId, panel)) }
                    }
                    "episodes" -> {
                        item { PanelTitle("Bölümler") }
                        // PlayerQueueContent returns a LazyListScope block, which is called here
                        // on this panel's scope.
                        PlayerQueueContent(index, panel, exo, index)(this)
                    }
                    "more" -> {
                        item { PanelTitle("Ayarlar") }
                        item {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Otomatik sonraki bölüm", Modifier.weight(1f), Color.White)
                                AutoNextSwitchContent(autoNext)()
                            }
                        }
                        item { ChoiceRow("Görüntü", RESIZE_LABELS, resize.intValue) { SetResizeMode(it, resize) } }
                        item { PanelTitle("Uyku zamanlayıcısı") }
                        // These rows are never shown selected, even while a timer is running.
                        items(listOf(15, 30, 60)) { m -> PanelRow("$m dakika", false, SleepTimer(m, sleepEnd, sleepAt, ctx, panel)) }
                        item { PanelRow("Bölüm bitince", sleepEnd.value, SleepAtEnd(sleepAt, sleepEnd, panel)) }
                        // Offered only while a clock timer or the end-of-episode stop is active.
                        if (sleepAt.longValue > 0L || sleepEnd.value) item { PanelRow("Zamanlayıcıyı kapat", false, ClearSleep(sleepAt, sleepEnd)) }
                    }
                }
            }
        }
    }
}

/** The right-hand side panel; a tap outside it closes it. */
@Composable
private fun SidePanel(onClose: () -> Unit, content: LazyListScope.() -> Unit) {
    // The full-screen outer box closes the panel on any tap. The panel's own no-op click, placed
    // before the padding, takes taps on the panel and its padding with no ripple, so they never
    // reach the outer box.
    Box(Modifier.fillMaxSize().clickable(onClick = SidePanelClose(onClose)), contentAlignment = Alignment.CenterEnd) {
        LazyColumn(
            Modifier.fillMaxHeight().width(320.dp).background(panel).clickable(interactionSource = null, indication = null, onClick = SidePanelNoop).padding(12.dp),
            content = content
        )
    }
}

@Composable
private fun PanelTitle(t: String) = Text(t, Modifier.padding(8.dp, 12.dp, 8.dp, 4.dp), muted, 13.sp, fontWeight = FontWeight.SemiBold)

/**
 * The selected row is drawn in red and bold.
 */
@Composable
private fun PanelRow(t: String, selected: Boolean, onClick: () -> Unit) =
    Text(t, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp, 10.dp), if (selected) red else Color.White, 15.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)

/**
 * action is curried: action(i) builds the click handler for chip i. A selected value outside the
 * options, such as -1, highlights no chip.
 */
@Composable
private fun ChoiceRow(label: String, options: List<String>, selected: Int, action: (Int) -> () -> Unit) {
    Column(Modifier.padding(8.dp, 6.dp)) {
        Text(label, color = Color.White)
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
            options.forEachIndexed { i, o -> FilterChip(i == selected, action(i), { Text(o) }) }
        }
    }
}

/** Seek bar: a tap or a drag scrubs (onScrub) and the release applies the position (onEnd). */
@Composable
private fun SeekBar(pos: Long, dur: Long, onScrub: (Long) -> Unit, onEnd: (Long) -> Unit) {
    val dragging = remember { mutableStateOf(false) }
    // The drag position is held locally, so the bar follows the finger even before the player
    // position changes.
    val dragPos = remember { mutableLongStateOf(0L) }
    val w = remember { mutableIntStateOf(0) }
    // Example: pos 30000 and dur 120000 give 0.25. With an unknown or zero duration the bar stays
    // empty.
    val frac = if (dur > 0) (if (dragging.value) dragPos.longValue else pos).toFloat() / dur else 0f
    // Both pointerInput blocks are keyed on dur, so the handlers restart with the new duration
    // whenever it changes.
    Box(
        Modifier.fillMaxWidth().height(28.dp).onSizeChanged { w.intValue = it.width }
            .pointerInput(dur) { detectTapGestures(onTap = SeekBarTapEnd(onEnd, dur, w)) }
            .pointerInput(dur) {
                detectHorizontalDragGestures(SeekBarDragStart(onScrub, dragging, dur, w, dragPos), SeekBarDragEnd(onEnd, dragging, dragPos),
                    SeekBarDragCancel(dragging), SeekBarDragMove(onScrub, dur, w, dragPos))
            },
        contentAlignment = Alignment.CenterStart
    ) {
        Box(Modifier.fillMaxWidth().height(3.dp).background(Color(0x4DFFFFFF)))
        // The fill is clamped to 0..1, so a position past the duration does not overflow the
        // track.
        Box(Modifier.fillMaxWidth(frac.coerceIn(0f, 1f)).height(3.dp).background(red))
    }
}

/** A queue row of the episodes panel: picture, name and the watched part. */
@Composable
internal fun EpisodeRow(ep: PlayItem, current: Boolean, completedFraction: Float?, onClick: () -> Unit) {
    // The current item gets a highlighted background and red text.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).background(if (current) panel2 else Color.Transparent).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(Svc.api.img(ep.thumb, 320), null, Modifier.width(96.dp).aspectRatio(16 / 9f).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            // Falls back to the title when the subtitle is blank.
            Text(ep.subtitle.ifBlank { ep.title }, color = if (current) red else Color.White, fontSize = 13.sp, maxLines = 2)
            // The watched bar is drawn only when a fraction is given.
            if (completedFraction != null) LinearProgressIndicator({ completedFraction }, Modifier.fillMaxWidth().padding(top = 6.dp), color = red)
        }
    }
}

/** The tracks the player offers, as rows of the tracks panel. */
private fun trackOpts(t: Tracks?): List<TrackOpt> = t?.groups.orEmpty().flatMap { g ->
    (0 until g.length).map { i ->
        val f = g.getTrackFormat(i)
        // The label falls back from the format label to the language and then to a 1-based "Parça
        // n". Tracks are flattened group by group, and a null Tracks gives an empty list.
        TrackOpt(g.type, g, i, f.label ?: f.language ?: "Parça ${i + 1}", g.isTrackSelected(i))
    }
}

/**
 * Formats by truncating to whole seconds. Hours appear only from one hour up. Example: 3725000 ms
 * gives "1:02:05" and 65000 ms gives "1:05".
 */
private fun hms(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Plays source [s] from [startMs]: the server's subtitles are side-loaded, a separate audio_url is
 * merged in, and the kind (or a .m3u8 path) picks HLS as Dl's factories do.
 */
@OptIn(UnstableApi::class)
fun startSource(exo: ExoPlayer, curSrc: MutableState<Source?>, subs: State<List<SubTrack>>, ytStart: MutableIntState, ytId: MutableState<String?>, s: Source, startMs: Long) {
    // Relative server paths become full addresses before use.
    val url = Svc.api.absolute(s.url)
    // The query is removed before checking the extension. Example: ".../a.m3u8?t=1" plays as HLS
    // even when kind is not "hls".
    val asHls = s.kind == "hls" || url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)
    val item = MediaItem.Builder().setUri(url)
        .apply { if (asHls) setMimeType(MimeTypes.APPLICATION_M3U8) }
        .setSubtitleConfigurations(subs.value.map {
            // Each server subtitle is added as a WebVTT track with its language and label.
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(Svc.api.absolute(it.url)))
                .setMimeType(MimeTypes.TEXT_VTT).setLanguage(it.lang).setLabel(it.label).build()
        })
        .build()
    val video = Dl.streamFactory.createMediaSource(item)
    // A blank audioUrl plays the video source alone. Otherwise the separate audio stream is merged
    // in, so both play together.
    val src = if (s.audioUrl.isBlank()) video
        else MergingMediaSource(video, Dl.streamFactory.createMediaSource(MediaItem.fromUri(Svc.api.absolute(s.audioUrl))))
    // Set before prepare, so PlayerListener charges an error of this source to it.
    curSrc.value = s
    // A negative start is clamped to 0.
    exo.setMediaSource(src, startMs.coerceAtLeast(0L)); exo.prepare(); exo.play()
}

/** Saves how far [item] was watched (only once the duration is known). */
fun saveProgress(exo: ExoPlayer, item: PlayItem?) {
    // Before the player knows the duration it is negative, so nothing is saved.
    if (item != null && exo.duration > 0) Svc.prefs.setProgress(item.key, exo.currentPosition, exo.duration)
}

/** Saves the current item's progress and moves to queue item [i]; outside the queue nothing happens. */
fun goTo(player: ExoPlayer, indexState: State<Int>, index: MutableIntState, i: Int) {
    // An out-of-range i is ignored, so nothing is saved and the index does not move.
    if (i !in Playback.queue.indices) return
    // Saves progress for the item that is still playing, before the index changes.
    saveProgress(player, Playback.queue.getOrNull(indexState.value))
    // Updates Playback.index too, so the shared queue position follows. The load effect keyed on
    // index then loads the new item.
    index.intValue = i; Playback.index = i
}

fun seekBy(player: ExoPlayer, ms: Long) {
    val d = player.duration
    // Clamped to 0, and to the duration once it is known. Example: pos 115000, dur 120000 and
    // +10000 gives 120000.
    player.seekTo((player.currentPosition + ms).coerceAtLeast(0L).let { if (d > 0) it.coerceAtMost(d) else it })
}

/** The position under x on a bar [w] pixels wide. */
fun seekBarAt(dur: Long, w: MutableIntState, x: Float): Long =
    if (w.intValue <= 0 || dur <= 0) 0L else ((x / w.intValue).coerceIn(0f, 1f) * dur).toLong()

fun setVolume(audio: AudioManager, vol: MutableFloatState, value: Float) {
    // The fraction is clamped to 0..1 and then scaled to the stream's integer steps. Example: 0.5
    // with a maximum of 15 gives 7.5, rounded to 8.
    vol.floatValue = value.coerceIn(0f, 1f)
    // Flags 0 changes the volume without showing the system volume UI.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, (vol.floatValue * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).roundToInt(), 0)
}

fun setBrightness(activity: Activity, bright: MutableFloatState, value: Float) {
    // The lower bound 0.01 keeps the value above zero. A negative value would hand brightness back
    // to the system setting.
    bright.floatValue = value.coerceIn(0.01f, 1f)
    // The attributes must be assigned back to the window for the new brightness to take effect.
    activity.window.attributes = activity.window.attributes.apply { screenBrightness = bright.floatValue }
}

internal fun showHud(hud: MutableState<Hud?>, hudKey: MutableIntState, label: String, frac: Float?) {
    hud.value = Hud(label, frac)
    // Bumping the key restarts the 1.2-second clear, even when the label stays the same.
    hudKey.intValue = hudKey.intValue + 1
}

fun enterPip(activity: Activity, ctx: Context) {
    // Enters picture-in-picture only on devices that report the feature, using a fixed 16:9
    // window. On other devices nothing happens.
    if (ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
        activity.enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
}
