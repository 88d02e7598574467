/*
 * Holds the app's fixed color values and applies them as a single dark Material 3 scheme to
 * whatever content OblavanTheme wraps.
 */
package xyz.oblavan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Red = Color(0xFFE50914)
val Muted = Color(0xFF9AA0A6)
val Bg = Color(0xFF141414)
val Panel = Color(0xFF1F1F1F)
val Panel2 = Color(0xFF212125)
val Green = Color(0xFF46D369)

/**
 * Muted serves both as secondary and as text on surfaceVariant panels.
 */
private val Dark = darkColorScheme(
    primary = Red, onPrimary = Color.White,
    secondary = Muted,
    background = Bg, onBackground = Color.White,
    surface = Panel, onSurface = Color.White,
    surfaceVariant = Panel2, onSurfaceVariant = Muted,
    outline = Color(0xFF3A3A40),
)

/**
 * Always applies Dark, whatever the system light or dark setting.
 */
@Composable
fun OblavanTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = Dark, content = content)

// Lower-case names under which the screens use these colours.
@get:JvmName("redColor") val red = Red
@get:JvmName("mutedColor") val muted = Muted
@get:JvmName("bgColor") val bg = Bg
@get:JvmName("panelColor") val panel = Panel
@get:JvmName("panel2Color") val panel2 = Panel2
@get:JvmName("greenColor") val green = Green
@get:JvmName("dimColor") val dim = Muted
