/*
 * Holds fixed Compose content blocks for a player screen as values of a private object, so each
 * block is created once and reused wherever a composable slot is expected. The icons are
 * white. The labels have a RowScope receiver, the content-slot shape that
 * row-based components such as Material3 Button take.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object PlayerScreenLambdas {
    /**
     * Has no size modifier, so this icon keeps Icon's default 24.dp size rather than the 22.dp
     * used below.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Geri",
            tint = Color.White,
        )
    }
    /**
     * IcPip is passed as an ImageVector and drawn at 22.dp.
     */
    val pipIcon: @Composable () -> Unit = {
        Icon(
            imageVector = IcPip,
            contentDescription = "Pencere",
            tint = Color.White,
            modifier = Modifier.size(22.dp),
        )
    }
    val lockIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = "Kilitle",
            tint = Color.White,
            modifier = Modifier.size(22.dp),
        )
    }
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Ayarlar",
            tint = Color.White,
            modifier = Modifier.size(22.dp),
        )
    }
    /**
     * Sets no color, so the text takes the content color of the enclosing container.
     */
    val skipIntroLabel: @Composable RowScope.() -> Unit = {
        Text("İntroyu geç", fontWeight = FontWeight.Bold)
    }
    val retryLabel: @Composable RowScope.() -> Unit = { Text("Tekrar dene") }
    val otherSourceLabel: @Composable RowScope.() -> Unit = {
        Text("Başka kaynak", color = Color.White)
    }
    val goBackLabel: @Composable RowScope.() -> Unit = {
        Text("Geri dön", color = Color.White)
    }
    /**
     * Same content as backIcon, held as a separate value.
     */
    val backIconAlt: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Geri",
            tint = Color.White,
        )
    }
}
