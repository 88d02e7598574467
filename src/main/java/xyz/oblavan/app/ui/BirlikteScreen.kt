/*
 * Lets the user join a shared watching room by invite code or create one from the playable
 * catalog. On first composition it loads the profile and any room the user already has open, and
 * until both attempts finish (`meReady`) the creation section shows a spinner. Joining cleans the
 * typed text with `parseCode`, confirms the room exists with `roomInfo`, then hands the code to
 * `openRoom`. Creating filters the cached catalog by name, and tapping a result sets `creating`,
 * which shows `CreateRoomDialog`. That dialog loads the title detail, lets the user pick an
 * episode and control mode, and calls `roomCreate`; the returned code is stored in `myRoom` and
 * opened.
 */
package xyz.oblavan.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.ApiException
import xyz.oblavan.app.data.Me
import xyz.oblavan.app.data.Title
import xyz.oblavan.app.data.TitleDetail

// Davet bağlantısının son yol parçasını (sorgu kısmı atılarak) küçük harfle ve yalnızca harf/rakam olarak döndürür;
// düz bir kod da aynı şekilde temizlenir
private fun parseCode(input: String): String {
    // Worked example: "a/b/AbC-12/?x=1" drops the query to "a/b/AbC-12/", trims the trailing
    // slash, keeps "AbC-12" after the last slash, and returns "abc12". Blank input returns an
    // empty string, which `join` rejects.
    val tail = input.trim().substringBefore('?').trimEnd('/').substringAfterLast('/')
    return tail.lowercase().filter { it.isLetterOrDigit() }
}

// Codes shorter than 4 characters after cleaning are rejected locally without a network call.
internal fun join(
    scope: CoroutineScope, invite: MutableState<String>, ctx: Context,
    busy: MutableState<Boolean>, openRoom: (String) -> Unit,
) {
    fun toast(msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    val code = parseCode(invite.value)
    if (code.length < 4) {
        toast("Geçerli bir davet bağlantısı ya da kod gir")
        return
    }
    // While true, the Katıl button is disabled so repeated taps don't start parallel checks;
    // `finally` clears it on every outcome, including success.
    busy.value = true
    scope.launch {
        try {
            Svc.api.roomInfo(code) // varlık denetimi; 404 buradan gelir
            // Reached only if `roomInfo` did not throw; its returned value is discarded.
            openRoom(code)
        } catch (e: ApiException) {
            // Only status 404 gets the room-not-found message; other API errors show the
            // server message, or "Hata" if there is none.
            toast(if (e.status == 404) "Oda bulunamadı ya da kapatılmış" else e.message ?: "Hata")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            toast(e.message ?: "Bağlantı hatası")
        } finally {
            busy.value = false
        }
    }
}

@Composable
fun BirlikteScreen(onBack: () -> Unit, openRoom: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val meState = remember { mutableStateOf<Me?>(null) }
    var me by meState
    // Becomes true only after both the profile and the open-room loads have been attempted,
    // whether or not they succeeded.
    val meReadyState = remember { mutableStateOf(false) }
    var meReady by meReadyState
    // Code of the room the user already has open; null means none, and the search field is shown
    // instead of a return link.
    val myRoomState = remember { mutableStateOf<String?>(null) }
    var myRoom by myRoomState
    val codeInputState = remember { mutableStateOf("") }
    val joiningState = remember { mutableStateOf(false) }
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    // The title whose create dialog is open; null keeps the dialog hidden, and setting it shows
    // the dialog.
    val creatingState = remember { mutableStateOf<Title?>(null) }
    var creating by creatingState

    // Computed once while this screen stays composed, from the cached catalog only, keeping only
    // playable titles; it is not refreshed while the screen is shown.
    val catalog = remember { Svc.api.cachedCatalog().filter { it.playable } }

    // Runs once per entry into composition. Each load has its own try, so a failed profile load
    // does not skip `roomMine`. A failed profile leaves `me` null, which the creation section
    // treats as no permission.
    LaunchedEffect(Unit) {
        try { me = Svc.api.me() } catch (_: Exception) {}
        try { myRoom = Svc.api.roomMine() } catch (_: Exception) {}
        meReady = true
    }

    val cards = BirlikteItemContent(codeInputState, joiningState, scope, context, openRoom, meReadyState, meState, myRoomState, queryState)

    Column(
        Modifier
            .fillMaxSize()
            .background(bg),
        horizontalAlignment = Alignment.Start
    ) {
        // Üst şerit — geri tuşu + büyük "Birlikte İzle" başlığı
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(22.dp)).clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Default.ArrowBack, contentDescription = "Geri", tint = Color.White) }
            Text("Birlikte İzle", Modifier.padding(start = 6.dp), fontSize = 20.sp, fontWeight = FontWeight.Black)
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                Text("Arkadaşlarınla aynı anda izle: bir davet koduyla odaya katıl ya da kendi odanı kur.", fontSize = 14.sp)
            }

            // "Odaya katıl" kartı: davet bağlantısı ya da kod ile katılma
            item { cards(this) }

            // Oda kurma bölümü: yükleniyor, yetki yok, açık odaya dönüş ya da arama alanı
            item { cards.create(this) }

            // Oda kurma yetkisi varken ve açık oda yokken: katalogda ada göre arama sonuçları → oda kur
            if (meReady && me?.watchParty == true && myRoom == null) {
                // Queries shorter than 2 characters after trimming give no results. For example,
                // "a" lists nothing, while "ab" lists up to 30 titles whose lowercased name
                // contains "ab", in catalog order.
                val q = query.trim().lowercase()
                val hits = if (q.length < 2) {
                    emptyList<Title>()
                } else {
                    catalog.filter { it.title.lowercase().contains(q) }.take(30)
                }
                // Tapping a row sets `creating`, which shows the create dialog composed after the
                // Column.
                items(hits) { title ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(panel2).clickable(onClick = PickTitleAction(title, creatingState)).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        PosterImage(title.posterUrl(), 44, 64, RoundedCornerShape(6.dp))
                        Text(title.title, Modifier.weight(1f).padding(horizontal = 12.dp), maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                        Box(Modifier.size(32.dp).clip(RoundedCornerShape(16.dp)).background(red), contentAlignment = Alignment.Center) {
                            Icon(Icons.Default.Add, contentDescription = "Oda kur", tint = Color.White, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }
        }
    }

    // Create-room dialog: pick season+episode, control mode, then start the room.
    creating?.let { title ->
        CreateRoomDialog(
            title,
            { creating = null },
            { code ->
                creating = null
                // Recording the code here makes the section show the return link when the user
                // comes back, without calling `roomMine` again.
                myRoom = code
                openRoom(code)
            }
        )
    }
}

/**
 * Dialog for creating a room for one title. It fetches the detail, preselects the first playable
 * episode, lets the user change the episode and control mode, and calls `roomCreate`. It reports
 * the new code through `onCreated` and leaves closing to the caller. A failed detail load shows a
 * toast and dismisses at once.
 */
@Composable
private fun CreateRoomDialog(
    title: Title,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<TitleDetail?>(null) }
    // Season and episode stay 0 when no season has a playable episode; these are the values sent
    // to `roomCreate`.
    val seasonState = remember { mutableStateOf(0) }
    var season by seasonState
    val episodeState = remember { mutableStateOf(0) }
    var episode by episodeState
    // Either "host" or "all", chosen by the chips, and sent as `control`.
    val controlState = remember { mutableStateOf("host") }
    val control by controlState
    var busy by remember { mutableStateOf(false) }

    // Keyed on the title id, so it reloads only if a different title is passed. Example: if season
    // 1 has no playable episode and season 2 has playable episodes 3 and 4, the default becomes
    // season 2, episode 3.
    LaunchedEffect(title.id) {
        try {
            val d = Svc.api.detail(title.id)
            detail = d
            val firstSeason = d.seasons.firstOrNull { s -> s.episodes.any { it.playable } }
            if (firstSeason != null) {
                season = firstSeason.number
                episode = firstSeason.episodes.first { it.playable }.number
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: "İçerik alınamadı", Toast.LENGTH_SHORT).show()
            onDismiss()
        }
    }

    // Outside taps and back presses are ignored while `busy`, so a create request in flight is not
    // abandoned with the dialog gone.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = detail != null && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // Sends whatever season, episode and control mode are selected when
                            // the button is pressed.
                            val room = Svc.api.roomCreate(
                                titleId = title.id,
                                season = season,
                                episode = episode,
                                control = control
                            )
                            // `busy` is not reset on success, because the caller clears `creating`
                            // and removes the dialog.
                            onCreated(room)
                        } catch (e: ApiException) {
                            Toast.makeText(context, e.message ?: "Hata", Toast.LENGTH_SHORT).show()
                            // Reset only on failure, so the user can retry after the toast.
                            busy = false
                        } catch (e: Exception) {
                            Toast.makeText(context, e.message ?: "Hata", Toast.LENGTH_SHORT).show()
                            busy = false
                        }
                    }
                }
            ) { Text("Oluştur", fontWeight = FontWeight.Black, color = red) }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text("İptal") }
        },
        title = { Text(title.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            val d = detail
            if (d == null) {
                Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = red)
                }
            } else {
                // The fixed height gives the lazy list a bounded size inside the dialog body.
                LazyColumn(Modifier.fillMaxWidth().height(340.dp), content = CreateRoomDialogLazyListContent(title, d, seasonState, episodeState, controlState))
            }
        }
    )
}

/**
 * Pill-shaped toggle with a red background when selected and `panel2` otherwise. It holds no
 * state: the caller passes `selected` and changes it in `onClick`.
 */
@Composable
internal fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) red else panel2)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp)
    ) { Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}

/** Poster image of the given size and shape, loaded through the image proxy. */
@Composable
private fun PosterImage(url: String, width: Int, height: Int, shape: Shape) {
    AsyncImage(
        model = url, contentDescription = null, contentScale = ContentScale.Crop,
        modifier = Modifier.size(width.dp, height.dp).clip(shape).background(panel2)
    )
}

private fun Title.posterUrl() = Svc.api.img(poster, 480)
