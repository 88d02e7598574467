/*
 * First screen of a new user: the landing texts that the server gives (Api.landing) and the way on
 * to the login form. Without landing texts only the brand and the button show.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Landing

/**
 * The brand and login button draw at once. landing starts as null and the server texts appear once
 * the fetch finishes; if it never returns a value, only the brand and button stay.
 */
@Composable
fun WelcomeScreen(onLogin: () -> Unit) {
    var landing by remember { mutableStateOf<Landing?>(null) }
    // The Unit key runs the fetch once while this screen stays in composition, not on each
    // recomposition. Assigning the result to the state triggers the redraw.
    LaunchedEffect(Unit) { landing = Svc.api.landing() }

    Column(
        Modifier.fillMaxSize().background(Color.Black).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("OBLAVAN", color = red, fontSize = 34.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
        // Each text carries its own top padding. A blank field therefore skips both the text and
        // its spacing, and the column stays centred without gaps.
        landing?.let { l ->
            if (l.headline.isNotBlank()) Text(l.headline, Modifier.padding(top = 24.dp), fontSize = 26.sp,
                fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            if (l.subline.isNotBlank()) Text(l.subline, Modifier.padding(top = 10.dp), color = muted, fontSize = 15.sp,
                textAlign = TextAlign.Center)
            if (l.slogan.isNotBlank()) Text(l.slogan, Modifier.padding(top = 10.dp), fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
        // A clickable Box rather than a Button, so the whole 52 dp bar is the tap target. AppNav
        // passes an onLogin that navigates to "login", and LoginTest finds this bar by its "Oturum
        // Aç" text.
        Box(
            Modifier.padding(top = 36.dp).fillMaxWidth().height(52.dp).clip(RoundedCornerShape(8.dp))
                .background(red).clickable(onClick = onLogin),
            contentAlignment = Alignment.Center,
        ) { Text("Oturum Aç", fontSize = 17.sp, fontWeight = FontWeight.Bold) }
    }
}
