/*
 * Renders a settings card whose controls write straight into caller-owned state: a switch for
 * autoNext, chips choosing an index for resize, and a preferred-source row that can clear
 * srcLabel. Nothing is stored here, so the caller sees each change on recomposition.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ProfileTabItemContent(
    autoNext: MutableState<Boolean>,
    resize: MutableIntState,
    srcLabel: MutableState<String>
) {
    Card {
        Row2("Sonraki bölümü otomatik oynat", "Jenerik başlayınca geri sayımla geçer") {
            Switch(checked = autoNext.value, onCheckedChange = { autoNext.value = it })
        }

        Divider2()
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
                listOf("Sığdır", "Doldur", "Uzat").forEachIndexed { i, label ->
                    FilterChip(selected = resize.intValue == i,
                        onClick = remember(i) { { resize.intValue = i } },
                        label = { Text(label) }
                    )
                }
            }
        }

        Divider2()
        // A blank label, including one of only spaces, counts as no preference.
        val currentSrc = srcLabel.value.ifBlank { "Otomatik (ilk kaynak)" }
        // With a source set, the action clears srcLabel to an empty string. The next composition
        // sees it blank, passes a null action and drops the reset text.
        Row2("Tercih edilen kaynak", currentSrc,
            action = if (srcLabel.value.isBlank()) null else remember { { srcLabel.value = "" } }
        ) {
            if (srcLabel.value.isNotBlank()) Text(
                "Sıfırla", color = red, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}
