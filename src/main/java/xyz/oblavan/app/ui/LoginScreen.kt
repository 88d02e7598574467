/*
 * Builds the sign-in screen: an email field, a password field with a show/hide toggle, an optional
 * server-address field, an error line, a submit button and a sign-up link. All input lives in
 * remembered Compose state inside LoginScreen. A local submit function reads that state, runs the
 * login on the composition's coroutine scope and writes back busy and error, which redraw the
 * button and the message. On success it stores the server address and login flags in Svc.prefs and
 * calls onDone. Whether the sign-up link shows comes from a single registrationOpen query made
 * when the screen first enters composition.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.ApiException
import xyz.oblavan.app.data.OfflineException

/** Login form placed at the top of a black screen with a red radial glow. */
@Composable
fun LoginScreen(onDone: () -> Unit, onBack: () -> Unit) {
    // Captured during composition because the sign-up link's click lambda runs outside it, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    // Seeded from the stored base URL. Edits stay local until submit writes them to
    // Svc.prefs.baseUrl, so hiding the field keeps the typed text without saving it.
    var server by remember { mutableStateOf(Svc.prefs.baseUrl) }
    var showServer by remember { mutableStateOf(false) }
    // While true, submit returns at once and the button's clickable is disabled, so one login runs
    // at a time from these entry points.
    var busy by remember { mutableStateOf(false) }
    // Null means no message, and the error Text then renders an empty string in its reserved 20 dp
    // slot.
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true, so the sign-up row is visible until the LaunchedEffect assigns the server's
    // answer. A false answer removes it.
    var regOpen by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // Hides the "register now" prompt when the server has registration closed.
    LaunchedEffect(Unit) { regOpen = Svc.api.registrationOpen() }

    // Shared by all three fields and the submit button so their corners match.
    val pillShape = RoundedCornerShape(8.dp)
    // White input text on the dark background, translucent white containers and borders.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        cursorColor = Color.White,
        focusedBorderColor = Color.White,
        unfocusedBorderColor = Color(0x1FFFFFFF),
        focusedLabelColor = Color(0xFFD0D0D0),
        unfocusedLabelColor = Muted,
        focusedContainerColor = Color(0x24FFFFFF),
        unfocusedContainerColor = Color(0x1AFFFFFF),
    )
    // Attached to the password field through focusRequester so the email field's Next action can
    // move focus there.
    val passFocus = remember { FocusRequester() }

    // Reached from the password field's Done action and from the button. It checks busy first,
    // then validates synchronously, and only then starts the coroutine, so invalid input never
    // touches prefs or the network.
    fun submit() {
        if (busy) return
        // Dropping focus before validating also dismisses the soft keyboard.
        focus.clearFocus()
        // The username is only required to be non-blank and is trimmed when sent; the password
        // must be non-empty but is sent exactly as typed. For example, user "  ali " with password
        // " " passes and sends "ali" and " ".
        if (user.isBlank() || pass.isEmpty()) { error = "Kullanıcı adı ve parolayı yaz"; return }
        // busy is set before the coroutine starts, so a second tap or Done finds it set.
        busy = true
        // Failures become text in the error line. ApiException shows its own message, and
        // OfflineException and IllegalArgumentException get fixed texts about reachability and the
        // https address form. Any other exception shows its message or a generic fallback.
        scope.launch {
            // Clears any message left by a previous attempt as the new one starts.
            error = null
            // The typed server is saved before login runs, so it persists even if login throws.
            // loggedIn and profileId = 0 are written only when login returns normally, and only
            // then is onDone called.
            try { Svc.prefs.baseUrl = server; Svc.api.login(user.trim(), pass); Svc.prefs.loggedIn = true; Svc.prefs.profileId = 0; onDone() }
            catch (e: ApiException) { error = e.message }
            catch (e: OfflineException) { error = "Sunucuya ulaşılamadı. İnternet bağlantını kontrol et." }
            catch (e: IllegalArgumentException) { error = "Sunucu adresi geçersiz (https://… olmalı)" }
            catch (e: Exception) { error = e.message ?: "Giriş yapılamadı" }
            // Runs after every caught failure, re-enabling the button; after success it runs once
            // onDone has returned.
            busy = false
        }
    }

    // The gradient is painted over the black fill. Its center (500, 0) and radius 1300 are in
    // pixels, not dp, so the glow's placement relative to the screen width varies with density.
    Box(
        // Black background with a red glow spreading from the top.
        Modifier.fillMaxSize().background(Color.Black)
            .background(Brush.radialGradient(listOf(Color(0x66E50914), Color.Transparent), center = Offset(500f, 0f), radius = 1300f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Form flows from the top; long content scrolls.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Back arrow, logo and wordmark.
            Row(
                Modifier.padding(top = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clipping before clickable keeps both the ripple and the touch area circular
                // within the 40 dp box.
                Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.ArrowBack, "Geri", tint = Color.White)
                }
                // Color.Unspecified draws the logo in its own colors instead of tinting it.
                Icon(logoIcon, null, Modifier.padding(start = 8.dp).size(26.dp), tint = Color.Unspecified)
                Text("OBLAVAN", Modifier.padding(start = 6.dp), color = Red, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            }
            Text("Oturum Aç", Modifier.padding(top = 56.dp, bottom = 24.dp), fontSize = 32.sp, fontWeight = FontWeight.Black)

            // The Next IME action moves focus to the password field rather than submitting.
            OutlinedTextField(
                value = user, onValueChange = { user = it }, singleLine = true,
                label = { Text("E-posta") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { passFocus.requestFocus() }),
                colors = fieldColors, shape = pillShape, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))
            // Tapping Göster/Gizle flips showPass, which swaps the visual transformation only; the
            // stored pass value is unchanged.
            OutlinedTextField(
                value = pass, onValueChange = { pass = it }, singleLine = true,
                label = { Text("Şifre") },
                trailingIcon = {
                    Text(
                        if (showPass) "Gizle" else "Göster",
                        color = Muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { showPass = !showPass }.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                },
                visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }), // Enter on the password field submits
                colors = fieldColors, shape = pillShape, modifier = Modifier.fillMaxWidth().focusRequester(passFocus),
            )

            // Composed only while showServer is true. The server value survives hiding because its
            // state is held above this branch.
            if (showServer) {
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = server, onValueChange = { server = it }, singleLine = true,
                    label = { Text("Sunucu adresi") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    colors = fieldColors, shape = pillShape, modifier = Modifier.fillMaxWidth(),
                )
            }

            // Error line has a fixed height so showing or clearing it doesn't move anything.
            Text(error ?: "", Modifier.padding(top = 12.dp).height(20.dp), color = Color(0xFFFF6B6B), fontSize = 13.sp)

            // Disabled and greyed out while a login is running.
            Box(
                Modifier.padding(top = 8.dp).fillMaxWidth().height(54.dp).clip(pillShape)
                    .background(if (busy) Color(0xFF8A0A10) else Red)
                    .clickable(enabled = !busy) { submit() },
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the label inside the fixed 54 dp box, so the button keeps
                // its size while busy.
                if (busy) CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.5.dp)
                else Text("Oturum Aç", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }

            // Toggles showServer, and its label names the action the next tap performs.
            Text(
                if (showServer) "Sunucu ayarını gizle" else "Sunucu adresi",
                fontSize = 13.sp, color = Muted,
                modifier = Modifier.padding(top = 14.dp).clip(RoundedCornerShape(6.dp)).clickable { showServer = !showServer }.padding(8.dp),
            )

            // Registration prompt, shown only while the server accepts sign-ups.
            Spacer(Modifier.height(28.dp))
            // Driven by regOpen from the LaunchedEffect. The 28 dp spacer above stays even when
            // this row is removed.
            if (regOpen) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 28.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("Oblavan'e yeni misiniz? ", color = Color(0xFFB3B3B3), fontSize = 15.sp)
                    // Passes the relative path "/kayit" and the context captured at the top to
                    // openInBrowser.
                    Text("Hemen kaydolun", fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { openInBrowser(context, "/kayit") })
                }
            }
        }
    }
}
