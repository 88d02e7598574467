/*
 * Draws the profile header card as a lazy-list item. It shows a gradient panel with a circular
 * avatar and the stored profile name. Once the account in meState is loaded, it also shows a
 * contact line and a status badge. Name and avatar come from Svc.prefs, so the card renders before
 * the account arrives and fills in when meState changes. The buttons call changeProfile, or an
 * OpenPlansAction built from ctx.
 *
 * Renders the download settings block as one lazy list item, reading and writing state that the
 * caller owns. The Wi‑Fi flag is handed to ProfileTabWifiContent, and the quality chips write
 * their index into the shared quality state. The delete-all row only sets confirmAll to true, so
 * the actual confirmation and deletion happen wherever that flag is observed. The Wi-Fi switch and
 * the quality chips also store their choice in Svc.prefs.
 
 *
 * Renders a settings card whose controls write straight into caller-owned state: a switch for
 * autoNext, chips choosing an index for resize, and a preferred-source row that can clear
 * srcLabel. Each change is also stored in Svc.prefs, and the caller sees it on recomposition.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import xyz.oblavan.app.Svc
import xyz.oblavan.app.download.Dl
import xyz.oblavan.app.data.Me

/**
 * Invoked from inside a lazy-list item with that item's scope.
 */
internal class ProfileTabItemContent(
    private val meState: MutableState<Me?>,
    private val changeProfile: () -> Unit,
    private val ctx: Context,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Clip comes before background so the gradient gets the rounded corners. Padding comes
        // last so it insets the content while the gradient still reaches the edges.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF2A1013), panel)))
                .padding(horizontal = 16.dp, vertical = 24.dp)
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Clipping to the circle first makes the border, the background and the image
                // below all follow the round shape.
                Box(
                    Modifier
                        .size(104.dp)
                        .clip(CircleShape)
                        .border(3.dp, red, CircleShape)
                        .background(panel2)
                ) {
                    // Crop scaling fills the 104dp circle with no empty bands and trims whatever
                    // overflows.
                    AsyncImage(
                        Svc.api.img(Svc.prefs.profileAvatar, 320),
                        null,
                        Modifier.fillMaxWidth().height(104.dp),
                        contentScale = ContentScale.Crop
                    )
                }
                // A blank or whitespace-only stored name falls back to the fixed label.
                Text(
                    Svc.prefs.profileName.ifBlank { "Profil" },
                    Modifier.padding(top = 14.dp),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black
                )


                // Reading meState here subscribes this composition, so loading or clearing the
                // account redraws the card. While it is null, no contact line or badge appears.
                val u = meState.value
                if (u != null) {
                    Text(
                        u.email.ifBlank { u.username },
                        Modifier.padding(top = 2.dp),
                        color = muted,
                        fontSize = 13.sp
                    )

                    // Role is checked first, so an admin gets the gold badge even if not approved.
                    // For example, role "user" with approved true gives the green label, and with
                    // approved false the amber one.
                    val (txt, col) = when {
                        u.role == "admin" -> "Yönetici" to Color(0xFFE4C400)
                        u.approved -> "Üyelik aktif" to green
                        else -> "Onay bekliyor" to Color(0xFFFFC15C)
                    }
                    // The first padding is a margin outside the pill. Clip with 50 percent
                    // corners, a 15 percent alpha tint of col, and then the inner padding form the
                    // badge itself.
                    Text(
                        txt,
                        Modifier
                            .padding(top = 10.dp)
                            .clip(RoundedCornerShape(50))
                            .background(col.copy(.15f))
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        color = col,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Row(
                    Modifier.padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // clickable sits after clip so the ripple stays rounded, and before the inner
                    // padding so the whole pill takes taps.
                    Text(
                        "Profil Değiştir",
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0x2EFFFFFF))
                            .clickable(onClick = changeProfile)
                            .padding(horizontal = 18.dp, vertical = 11.dp),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    // This holds the same value as u within one composition, so the plans button
                    // shows only for a loaded, unapproved account.
                    val me = meState.value
                    if (me != null && !me.approved) {
                        Text(
                            "Planları Gör",
                            Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(red)
                                .clickable(onClick = OpenPlansAction(ctx))
                                .padding(horizontal = 18.dp, vertical = 11.dp),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                }
            }
        }
    }
}

// Download settings card: Wi-Fi only switch, download quality chips, downloads link and delete-all row.
@Composable
internal fun LazyItemScope.ProfileTabDownloadSettings(
    doneCount: Int,
    used: Long,
    goDownloads: () -> Unit,
    wifi: MutableState<Boolean>,
    quality: MutableIntState,
    confirmAll: MutableState<Boolean>,
) {
    run {
        Card {
            SettingsRow("Yalnızca Wi‑Fi ile indir", "Kapalıysa mobil veri de kullanılır") { ProfileTabWifiContent(wifi)() }
            SettingsDivider()
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("İndirme kalitesi", fontSize = 15.sp)
                Text("Çok kaliteli (HLS) içeriklerde geçerlidir; MP4 olduğu gibi iner.", Modifier.padding(start = 0.dp, top = 2.dp, end = 0.dp, bottom = 10.dp), color = muted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A chip is selected when quality holds its list index, so index 0, 1 and 2
                    // are the stored values; tapping the third chip sets quality to 2.
                    // remember(i) keeps one click lambda per index across recompositions.
                    listOf("Yüksek", "720p", "480p").forEachIndexed { i, s -> FilterChip(selected = quality.intValue == i, onClick = remember(i) { { quality.intValue = i; Svc.prefs.hlsQuality = i } }, label = { Text(s) }) }
                }
            }
            SettingsDivider()
            SettingsRow("İndirilenleri aç", "$doneCount içerik • ${fmtBytes(used)}", onClick = goDownloads) { Text("›", color = muted) }
            SettingsDivider()
            val deleteColor = Color(0xFFFF8E94)
            // Tapping this row only raises the confirmation flag and deletes nothing directly.
            SettingsRow("Tüm indirmeleri sil", "Cihazdaki bütün indirilenler silinir", deleteColor, remember { { confirmAll.value = true } })
        }
    }
}

@Composable
fun LazyItemScope.ProfileTabPlayerSettings(
    autoNext: MutableState<Boolean>,
    resize: MutableIntState,
    srcLabel: MutableState<String>
) {
    Card {
        SettingsRow("Sonraki bölümü otomatik oynat", "Jenerik başlayınca geri sayımla geçer") {
            Switch(checked = autoNext.value, onCheckedChange = { autoNext.value = it; Svc.prefs.autoNext = it })
        }

        SettingsDivider()
        Column(
            Modifier
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Text("Görünüm modu", fontSize = 15.sp)
            Row(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A chip's position is the value written, so tapping "Doldur" sets resize to 1. A
                // chip is selected only while resize equals its index, so values outside 0 to 2
                // select none.
                RESIZE_LABELS.forEachIndexed { i, label ->
                    FilterChip(selected = resize.intValue == i,
                        onClick = remember(i) { { resize.intValue = i; Svc.prefs.resizeMode = i } },
                        label = { Text(label) }
                    )
                }
            }
        }

        SettingsDivider()
        // A blank label, including one of only spaces, counts as no preference.
        val currentSrc = srcLabel.value.ifBlank { "Otomatik (ilk kaynak)" }
        // With a source set, the action clears srcLabel to an empty string. The next composition
        // sees it blank, passes a null action and drops the reset text.
        SettingsRow("Tercih edilen kaynak", currentSrc,
            onClick = if (srcLabel.value.isBlank()) null else remember { ClearSourceLabelClick(srcLabel) }
        ) {
            if (srcLabel.value.isNotBlank()) Text(
                "Sıfırla", color = red, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/** The Wi-Fi only switch: the choice goes to Prefs and to the download requirements at once. */
internal class ProfileTabWifiContent(private val wifi: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Switch(wifi.value, { v -> wifi.value = v; Svc.prefs.wifiOnly = v; Dl.applyRequirements() },
            colors = SwitchDefaults.colors(checkedTrackColor = red))
    }
}
