/*
 * Builds the rows of a lazy list for a create-room dialog and is invoked as a function on a
 * LazyListScope. For non-movie titles it adds a heading, then for each season a season heading and
 * one clickable row per playable episode. Tapping a row writes its season and episode numbers into
 * the two shared MutableStates, and reading them back marks the selected row. The list always ends
 * with a control heading and two chips that write "host" or "all" into the control state.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.oblavan.app.data.Title
import xyz.oblavan.app.data.TitleDetail

/**
 * List content of the create-room dialog: the playable episodes per season
 * (series only) followed by the choice of who controls playback.
 */
internal class CreateRoomDialogLazyListContent(
    private val t: Title,
    private val d: TitleDetail,
    private val seasonState: MutableState<Int>,
    private val episodeState: MutableState<Int>,
    private val control: MutableState<String>,
) : Function1<LazyListScope, Unit> {
    /**
     * This only registers items; their lambdas run later when the list composes, so the state
     * reads inside them happen then and recompose just those rows.
     */
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            // Movies skip the whole episode section and show only the control rows.
            if (!t.isMovie) {
                item {
                    Text(
                        "Bölüm", color = dim, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                }
                d.seasons.forEach { s ->
                    val episodes = s.episodes.filter { it.playable }
                    // A season with no playable episodes adds nothing, not even its heading.
                    if (episodes.isNotEmpty()) {
                        item {
                            Text(
                                "Sezon ${s.number}", color = Color.White, fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                            )
                        }
                        // No keys are given, so rows are identified by position, and every row
                        // shares a null content type.
                        items(
                            count = episodes.size,
                            contentType = { null }
                        ) { index ->
                            val e = episodes[index]
                            // Both numbers must match: with states (2, 3), episode 3 of season 2
                            // is red and bold while episode 3 of season 1 stays plain.
                            val sel = seasonState.value == s.number && episodeState.value == e.number
                            Text(
                                "${e.number}. ${e.title}",
                                color = if (sel) red else Color.White,
                                fontSize = 14.sp,
                                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // After a tap, the pair names exactly the tapped row.
                                        seasonState.value = s.number
                                        episodeState.value = e.number
                                    }
                                    .padding(vertical = 8.dp)
                            )
                        }
                    }
                }
            }
            // The control section is added for movies and series alike.
            item {
                Text(
                    "Kontrol", color = dim, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Here remember keeps the same click lambda across recompositions. The
                    // selected flag compares control.value with the literal that the chip writes,
                    // so any other value leaves both chips unselected.
                    ChoiceChip("Sadece ben", control.value == "host", remember { { control.value = "host" } })
                    ChoiceChip("Herkes", control.value == "all", remember { { control.value = "all" } })
                }
            }
        }
    }
}
