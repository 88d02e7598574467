/*
 * Renders the download settings block as one lazy list item, reading and writing state that the
 * caller owns. The Wi‑Fi flag is handed to ProfileTabWifiContent, and the quality chips write
 * their index into the shared quality state. The delete-all row only sets confirmAll to true, so
 * the actual confirmation and deletion happen wherever that flag is observed. doneCount and used
 * are fixed when the object is built, so a new instance is needed to show updated figures.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Download settings card: Wi-Fi only switch, download quality chips, downloads link and delete-all row.
internal class ProfileTabItemContent(
    private val doneCount: Int,
    private val used: Long,
    private val goDownloads: () -> Unit,
    private val wifi: MutableState<Boolean>,
    private val quality: MutableIntState,
    private val confirmAll: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Card {
            Row2("Yalnızca Wi‑Fi ile indir", "Kapalıysa mobil veri de kullanılır") { ProfileTabWifiContent(wifi)() }
            Divider2()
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
                    // remember(i1) keeps one click lambda per index across recompositions.
                    listOf("Yüksek", "720p", "480p").forEachIndexed { i1, s -> FilterChip(selected = quality.intValue == i1, onClick = remember(i1) { qualityChipClick@ { quality.intValue = i1 } }, label = qualityChipLabel@ { Text(s) }) }
                }
            }
            Divider2()
            Row2("İndirilenleri aç", "$doneCount içerik • ${fmtBytes(used)}", onClick = goDownloads) { Text("›", color = muted) }
            Divider2()
            val l = Color(4294938260L)
            // Tapping this row only raises the confirmation flag and deletes nothing directly.
            Row2("Tüm indirmeleri sil", "Cihazdaki bütün indirilenler silinir", l, remember { confirmAllClick@ { confirmAll.value = true } })
        }
    }
}
