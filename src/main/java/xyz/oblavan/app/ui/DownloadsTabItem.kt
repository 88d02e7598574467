/*
 * Draws the downloads tab header row: a title and, when some active download hasn't failed, a pill
 * button that reads and, through PauseToggle, flips the shared paused state so its label
 * recomposes.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.oblavan.app.data.DownloadMeta
import xyz.oblavan.app.download.DlState

@Composable
internal fun LazyItemScope.DownloadsTabItem(
    active: List<DownloadMeta>,
    states: State<Map<String, DlState>>,
    paused: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all leftover width, pushing the button to the row's end.
        Text(
            "İndirilenler",
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.weight(1f)
        )
        // The pause/resume button is shown only while at least one download has not failed
        if (active.any { states.value[it.contentId]?.failed != true }) {
            // A download with no entry in the states map gives null, which also isn't true, so one
            // failed item plus one unknown still shows the button.
            Text(
                text = if (paused.value) "Sürdür" else "Duraklat",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFF2A2A2E))
                    .clickable(onClick = remember { PauseToggle(paused) })
                    .padding(horizontal = 14.dp, vertical = 7.dp)
            )
        }
    }
}
