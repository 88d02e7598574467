/*
 * Joins a watch-together room by its code: RoomScreen creates one RoomClient, one ExoPlayer and a
 * RoomSync that ties them together, and releases all three when the screen leaves composition. A
 * one-second loop calls sync.step every pass and sync.tick every second pass, while a separate
 * effect loads content detail whenever the room's pid changes. In landscape the video fills the
 * screen and the chat is an optional 340 dp overlay; in portrait a 16:9 video sits above
 * RoomPanel. RoomPanel, PanelBtn and ChatLine read client state directly and send every action
 * through client.post, as a type string plus a JSON body. Host-only and control-only actions are
 * gated on client.isHost and client.canControl.
 */
package xyz.oblavan.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.RChat
import xyz.oblavan.app.data.RoomClient

/**
 * Birlikte İzle odası: RoomClient odaya bağlanır, RoomSync oynatıcıyı
 * odayla eşler.
 *
 * Yatayda tam ekran video + bindirme sohbet; dikeyde video + panel.
 */
@Composable
fun RoomScreen(code: String, onExit: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These remember calls have no key, so the client, player and sync are built once each time
    // the screen enters composition, and they are kept across recompositions even if a different
    // code is passed later.
    val client = remember { RoomClient(code) }
    val player = remember { ExoPlayer.Builder(context).build() }
    // The composition's coroutine scope is handed to RoomSync, so anything it launches there is
    // cancelled when RoomScreen leaves composition.
    val sync = remember { RoomSync(context, client, player, scope) }

    // The tab is held here, not inside RoomPanel, so the landscape overlay and the portrait panel
    // read and set the same selection.
    var tab by remember { mutableStateOf(0) } // 0 sohbet, 1 kişiler
    val chatOpenState = remember { mutableStateOf(false) }
    var chatOpen by chatOpenState // yatayda sohbet bindirmesi
    val confirmLeaveState = remember { mutableStateOf(false) }
    var confirmLeave by confirmLeaveState
    val leave = LeaveRoomAction(client, confirmLeaveState, onExit)
    // Set to true by RoomPanel's episode button through its onEpisodes callback; it opens the
    // episode picker dialog at the bottom of this function.
    val epDialogState = remember { mutableStateOf(false) }
    var epDialog by epDialogState

    // The effect is keyed on Unit, so setup runs once and teardown runs once, on leaving. The
    // player is released here, so nothing may touch it after the screen is gone.
    DisposableEffect(Unit) {
        player.addListener(sync.listener)
        client.start()
        onDispose {
            player.removeListener(sync.listener)
            player.release()
            client.stop()
        }
    }

    // Oda içeriği (pid) değişince içerik detayını al
    LaunchedEffect(client.info?.pid) {
        // The key is the pid string, so a new pid cancels any fetch still running and starts a
        // fresh one. A null or non-numeric pid returns early and leaves the previous sync.detail
        // in place; for example "42" fetches detail 42, while "abc" fetches nothing.
        val pid = client.info?.pid?.toIntOrNull() ?: return@LaunchedEffect
        try {
            sync.detail = Svc.api.detail(pid)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The exception's message appears on the video's error overlay, with a fixed fallback
            // when the message is null.
            sync.errorText = e.message ?: "İçerik bilgisi alınamadı"
        }
    }

    // Sync motoru: 1 sn'lik döngü.
    LaunchedEffect(Unit) {
        // Step runs every second, and tick runs when ticks is even, i.e. at 2 s, 4 s, 6 s and so
        // on. The loop ends only when the effect is cancelled; delay is where that cancellation
        // takes effect.
        var ticks = 0
        while (true) {
            delay(1000)
            sync.step()
            ticks++
            if (ticks % 2 == 0) sync.tick() // her 2 sn'de bir
        }
    }

    // Sistem geri: önce sohbeti kapat, yoksa çıkış (host ise modal)
    BackHandler(enabled = true) {
        // Back presses are handled in order: first an open chat overlay is closed; otherwise a
        // host gets the confirmation dialog, because a host leaving closes the room; everyone else
        // exits at once.
        when {
            chatOpen -> chatOpen = false
            client.isHost -> confirmLeave = true
            else -> onExit()
        }
    }

    val config = LocalConfiguration.current
    // LocalConfiguration changes on rotation, so reading it here recomposes the screen into the
    // other layout.
    val landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Video yüzeyi (her iki düzende de aynı)
    val videoBlock = @Composable { mod: Modifier ->
        Box(mod.background(Color.Black)) {
            // factory builds the PlayerView only once. update runs again whenever
            // client.canControl changes, so the playback controller is shown only to members who
            // hold control.
            AndroidView(
                factory = PlayerViewFactory(player),
                modifier = Modifier.fillMaxSize(),
                update = PlayerControlsSync(client)
            )
            // Yükleme/bekleme örtüsü
            if (sync.waitingHost || sync.loading) {
                // Children of this Box are drawn in order, so this dim layer lies over the video
                // and under the error text and buttons. If both flags are set, the host-waiting
                // text wins.
                Box(
                    Modifier.fillMaxSize().background(Color(0x88000000)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(34.dp),
                            color = red
                        )
                        Text(
                            if (sync.waitingHost) "Host bekleniyor…" else "Yükleniyor…",
                            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 10.dp)
                        )
                    }
                }
            }
            // The error text is copied to a local so the null check smart-casts; a property read
            // twice could return different values.
            val errorText = sync.errorText
            if (errorText != null) {
                Box(
                    Modifier.fillMaxSize().background(Color(0xCC000000)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        errorText, color = Color.White, fontSize = 14.sp,
                        modifier = Modifier.padding(20.dp)
                    )
                }
            }
            // Odadan çık düğmesi (video üstünde)
            Box(
                Modifier
                    .padding(8.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color(0x66000000))
                    // This follows the same leave rule as the back handler: a host must
                    // confirm, anyone else exits directly.
                    .clickable(onClick = leave),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Geri", tint = Color.White)
            }
            // Yatayda sohbet aç/kapa (bindirme paneli)
            if (landscape) {
                // The chat toggle appears only in landscape, because portrait always shows the
                // panel below the video.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0x66000000))
                        .clickable(onClick = ChatToggleAction(chatOpenState))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Text(
                        "Sohbet · ${client.members.size}",
                        color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }

    // The room-ended layer is drawn after both layouts inside this Box, so it sits above the video
    // and the panel.
    Box(Modifier.fillMaxSize().background(bg)) {
        if (landscape) {
            // TAM EKRAN video; sohbet yandan bindirme paneli
            videoBlock(Modifier.fillMaxSize())
            // The chat overlay is pinned to the right edge at full height over the video, so the
            // video keeps its full-screen size behind it.
            if (chatOpen) {
                Box(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(340.dp)
                        .background(Color(0xF2101012))
                ) {
                    // The positional arguments are the tab, the tab setter, the episode opener and
                    // the leave action. Passing onClosePanel makes the panel show its own close
                    // button.
                    RoomPanel(
                        client, tab, { tab = it }, { epDialog = true },
                        leave,
                        onClosePanel = { chatOpen = false }
                    )
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                // The 16:9 ratio fixes the video height from the width, for example 360 dp wide
                // gives 202.5 dp tall. weight(1f) then gives the panel all the remaining height.
                videoBlock(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // A null onClosePanel hides the close button, because the portrait panel
                    // cannot be dismissed.
                    RoomPanel(
                        client, tab, { tab = it }, { epDialog = true },
                        leave,
                        onClosePanel = null
                    )
                }
            }
        }

        // Oda bitti: tam ekran karartı + mesaj
        val ended = client.ended
        // The layer appears once client.ended holds a message; that message is shown as-is under
        // the title.
        if (ended != null) {
            Box(
                Modifier.fillMaxSize().background(Color(0xF0000000)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    Modifier.padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Birlikte İzle", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(
                        ended, color = muted, fontSize = 14.sp,
                        modifier = Modifier.padding(top = 8.dp, bottom = 18.dp)
                    )
                    // The button only calls onExit; leaving the screen triggers the same disposal
                    // as any other exit.
                    Button(onClick = onExit, colors = ButtonDefaults.buttonColors(containerColor = red)) {
                        Text("Yeni Oda Oluştur")
                    }
                }
            }
        }
    }

    // Odadan çıkış onayı (host)
    if (confirmLeave) {
        // Dismissing the dialog or pressing VAZGEÇ just clears the flag; only the confirm button
        // goes on to call onExit.
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = {
                TextButton(onClick = ConfirmLeaveExit(confirmLeaveState, onExit)) { Text("ODAYI KAPAT") }
            },
            dismissButton = {
                TextButton(onClick = ConfirmLeaveDismiss(confirmLeaveState)) { Text("VAZGEÇ") }
            },
            title = { Text("Odadan çık?") },
            text = { Text("Host çıkarsa oda kapanır ve herkes çıkarılır.") }
        )
    }

    // Bölüm seçici
    if (epDialog) {
        // The detail is read when the dialog composes. If it is still null, the list is empty and
        // only the close button works.
        val d = sync.detail
        AlertDialog(
            onDismissRequest = { epDialog = false },
            confirmButton = {
                TextButton(onClick = { epDialog = false }) { Text("KAPAT") }
            },
            title = { Text("Bölüm seç") },
            text = {
                LazyColumn(Modifier.fillMaxWidth(), content = RoomScreenSeasonsContent(epDialogState, client, d))
            }
        )
    }
}

// ---------------- Panel (sohbet / kişiler / araçlar) ----------------

@Composable
private fun RoomPanel(
    client: RoomClient,
    tab: Int,
    setTab: (Int) -> Unit,
    onEpisodes: () -> Unit,
    onLeave: () -> Unit,
    onClosePanel: (() -> Unit)?
) {
    // Draws a header, two tabs, and then either the chat or the member list with tools. Apart from
    // the message draft, all data comes from client and every action goes through the callbacks or
    // client.post.
    val context = LocalContext.current
    // The draft is remembered per call site, so the landscape overlay and the portrait panel keep
    // separate drafts. Closing the overlay discards its draft.
    var text by remember { mutableStateOf("") }
    val info = client.info
    // This is empty when there is no state or no label, and the header then leaves out the
    // trailing separator.
    val src = client.state?.srcLabel ?: ""

    Column(Modifier.fillMaxSize()) {
        // Başlık
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    info?.title ?: "Oda", fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // For example, three members, control held and source "X" give "3 kişi · kontrol
                // sende · X".
                Text(
                    "${client.members.size} kişi · " +
                        (if (client.canControl) "kontrol sende" else "kontrol host'ta") +
                        (if (src.isNotBlank()) " · $src" else ""),
                    color = muted, fontSize = 11.sp, maxLines = 1
                )
            }
            // The close button appears only when the caller supplies a callback, which is the
            // landscape overlay.
            if (onClosePanel != null) {
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onClosePanel),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Kapat", tint = Color.White)
                }
            }
        }
        // Sekmeler
        Row(Modifier.fillMaxWidth()) {
            TextButton(
                onClick = { setTab(0) }, modifier = Modifier.weight(1f)
            ) { Text("Sohbet", color = if (tab == 0) red else muted, fontWeight = FontWeight.Bold) }
            TextButton(
                onClick = { setTab(1) }, modifier = Modifier.weight(1f)
            ) { Text("Kişiler (${client.members.size})", color = if (tab == 1) red else muted, fontWeight = FontWeight.Bold) }
        }

        if (tab == 0) {
            // === SOHBET ===
            val listState = rememberLazyListState()
            // Keyed on message count, so each new message scrolls to the last index, for example
            // index 4 when there are 5 messages. The empty check avoids scrolling to index -1. A
            // message replaced without changing the count does not scroll.
            LaunchedEffect(client.chat.size) {
                if (client.chat.isNotEmpty()) listState.scrollToItem(client.chat.size - 1)
            }
            // toList copies the chat into a new list for this composition pass. Taken here, not in
            // the list's content, which the layout reads lazily: chat that arrives on another
            // thread mid-layout would change the item count between two reads of one pass.
            val chatList = client.chat.toList()
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(chatList) { c -> ChatLine(c) }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(8.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { if (it.length <= 300) text = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Mesaj yaz…") },
                    singleLine = true
                )
                Button(
                    onClick = {
                        val t = text.trim()
                        if (t.isNotEmpty()) {
                            // The trimmed text is sent, and the draft is cleared only after the
                            // post call. Whitespace-only input sends nothing and keeps the draft.
                            client.post("chat", org.json.JSONObject().put("text", t))
                            text = ""
                        }
                    },
                    modifier = Modifier.padding(start = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = red)
                ) { Text("Gönder") }
            }
        } else {
            // === KİŞİLER + ARAÇLAR ===
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
            ) {
                val members = client.members
                items(members) { m ->
                    val i = members.indexOf(m)
                    // When a member has no tags, a single space is shown so the line still takes
                    // up space.
                    val tags = buildList {
                        if (m.host) add("host")
                        if (m.cohost) add("co-host")
                        if (m.muted) add("susturuldu")
                    }
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(panel2)
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                    ) {
                        Text(m.name, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Text(
                            tags.joinToString(" · ").ifEmpty { " " },
                            color = muted, fontSize = 11.sp
                        )
                        // Moderation links are shown only to the host, and never on the host's own
                        // row or on another host entry.
                        if (client.isHost && !m.host && i != client.myIndex) {
                            Row {
                                Text(
                                    if (m.muted) "susturmayı aç" else "sustur",
                                    color = red, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .clickable {
                                            // This sends the inverted muted flag. The link's label
                                            // changes only after client.members reflects the new
                                            // state.
                                            client.post(
                                                "mute", org.json.JSONObject()
                                                    .put("target", i).put("muted", !m.muted)
                                            )
                                        }
                                        .padding(end = 14.dp, top = 4.dp)
                                )
                                Text(
                                    "odadan at", color = Color(0xFFFF8A4C),
                                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .clickable {
                                            client.post(
                                                "kick",
                                                org.json.JSONObject().put("target", i)
                                            )
                                        }
                                        .padding(top = 4.dp)
                                )
                            }
                        }
                    }
                }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The episode button needs control and a type other than "movie"; a null info also
                // passes this check.
                val canManage = client.canControl
                if (canManage && info?.type != "movie") {
                    PanelBtn("Bölüm seç", onClick = onEpisodes)
                }
                PanelBtn("Davet bağlantısını kopyala") {
                    // The invite link is the base URL from preferences, then "/oda/", then the
                    // room code.
                    val link = Svc.prefs.baseUrl + "/oda/" + client.code
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("Davet", link))
                    Toast.makeText(context, "Davet bağlantısı kopyalandı", Toast.LENGTH_SHORT).show()
                }
                if (client.isHost) {
                    // free is true only when control is exactly "all". Pressing the button sends
                    // the opposite: "all" becomes "host", and any other value becomes "all".
                    val free = info?.control == "all"
                    PanelBtn(
                        if (free) "Kontrol: herkes (kilitle)" else "Kontrol: sadece ben (herkese aç)"
                    ) {
                        client.post(
                            "settings",
                            org.json.JSONObject().put("control", if (free) "host" else "all")
                        )
                    }
                    // For the host, onLeave opens the close-room confirmation; for others, the
                    // same callback exits directly.
                    PanelBtn("Odayı kapat", danger = true, onClick = onLeave)
                } else {
                    PanelBtn("Odadan çık", onClick = onLeave)
                }
            }
        }
    }
}

@Composable
private fun PanelBtn(label: String, danger: Boolean = false, onClick: () -> Unit) {
    // A full-width rounded button. The danger flag changes only the label colour, not the
    // behaviour.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(panel2)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text(label, color = if (danger) red else Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ChatLine(c: RChat) {
    // System messages are drawn as plain full-width lines with no name. User messages get a bubble
    // with the sender's name, plus a crown when c.host is true.
    if (c.system) {
        Text(
            c.text,
            color = muted, fontSize = 12.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
        )
    } else {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(panel2)
                .padding(horizontal = 10.dp, vertical = 7.dp)
        ) {
            Text(
                c.name + if (c.host) " 👑" else "",
                color = Color(0xFFFFB4B8), fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
            Text(c.text, fontSize = 14.sp)
        }
    }
}
