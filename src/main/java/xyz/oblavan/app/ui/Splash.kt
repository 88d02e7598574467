/*
 * Shows an animated splash over the app content until its intro finishes. SplashGate composes the
 * content straight away and stacks SplashScreen on top while a saved flag is false. SplashScreen
 * runs glow, staggered letter and underline animations in parallel, waits for all of them, pauses,
 * fades itself out and then calls back to set that flag, which removes the overlay.
 */
package xyz.oblavan.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

@Composable
fun SplashGate(content: @Composable () -> Unit) {
    // rememberSaveable keeps the flag across configuration changes and restored state, so the
    // splash does not play again once it has finished.
    var done by rememberSaveable { mutableStateOf(false) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The content is composed first so that it sits underneath. Later Box children draw on
        // top, so the splash covers it until done becomes true.
        content()
        if (!done) SplashScreen { done = true }
    }
}

/**
 * Glow, staggered OBLAVAN letters and an underline animate in, then the whole
 * screen fades out and [onFinished] is called.
 */
@Composable
private fun SplashScreen(onFinished: () -> Unit) {
    // There is one Animatable per character, and its index matches the character index used in the
    // Row below.
    val letters = remember { "OBLAVAN".map { Animatable(0f) } }
    val line = remember { Animatable(0f) }
    val glow = remember { Animatable(0f) }
    // This starts at 1, which is fully opaque. It only drops once every intro animation has
    // completed.
    val exit = remember { Animatable(1f) }

    LaunchedEffect(Unit) {
        // coroutineScope returns only when all the async children end. The glow and the underline
        // both finish at 1400 ms, which is later than the last letter.
        coroutineScope {
            async { glow.animateTo(1f, tween(1400, easing = FastOutSlowInEasing)) }
            letters.forEachIndexed { i, a ->
                async {
                    // Example: letter 0 starts at 150 ms, and letter 5 starts at 600 ms and ends
                    // at 1120 ms.
                    delay(i * 90L + 150)
                    a.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
                }
            }
            async {
                delay(750)
                line.animateTo(1f, tween(650, easing = FastOutSlowInEasing))
            }
        }
        // The fade begins at about 1750 ms, so onFinished runs at about 2130 ms.
        delay(350)
        exit.animateTo(0f, tween(380, easing = LinearEasing))
        onFinished()
    }

    // Applying alpha here fades the dark background too, which gradually reveals the content
    // beneath.
    Box(
        Modifier
            .fillMaxSize()
            .alpha(exit.value)
            .background(Color(0xFF0B0B10)),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Red glow behind the word, growing as it brightens.
            val radius = size.minDimension * (glow.value * 0.25f + 0.35f)
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(red.copy(alpha = glow.value * 0.3f), Color.Transparent),
                    center = Offset(size.width / 2f, size.height / 2f),
                    radius = radius,
                ),
                radius = radius,
                center = Offset(size.width / 2f, size.height / 2f),
            )
        }

        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row {
                "OBLAVAN".forEachIndexed { i, ch ->
                    val p = letters[i].value
                    Text(
                        text = ch.toString(),
                        modifier = Modifier.graphicsLayer {
                            // When p is 0 the letter is invisible, shifted 36 px down and scaled
                            // to 0.85. When p is 1 it is at rest and full size.
                            alpha = p
                            translationY = (1f - p) * 36f
                            scaleX = 0.85f + 0.15f * p
                            scaleY = 0.85f + 0.15f * p
                        },
                        color = Color.White,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 3.sp,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // The underline width grows from 0 to 220 dp as the line animation goes from 0 to 1.
            Box(
                Modifier
                    .width(220.dp * line.value)
                    .height(3.dp)
                    .background(Brush.horizontalGradient(listOf(Color.Transparent, red, Color.Transparent)))
            )
        }
    }
}
