/*
 * Builds the content of a room's episode list for a lazy list. For each season of the title detail
 * it adds a header item, followed by one row per playable episode. Tapping a row asks the
 * RoomClient to switch to that episode, then closes the dialog through the shared MutableState
 * flag.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.oblavan.app.data.Episode
import xyz.oblavan.app.data.RoomClient
import xyz.oblavan.app.data.Season
import xyz.oblavan.app.data.TitleDetail

/**
 * Seasons have no title of their own, so the header is built from the number: number 2 reads
 * "Temporada 2".
 */
@androidx.compose.runtime.Composable
private fun RoomSeasonHeader(season: Season) {
    Text(
        text = "Temporada ${season.number}",
        color = muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp, start = 0.dp, end = 0.dp),
    )
}

/**
 * Passes the season number and episode number to hostChangeEpisode first, then clears the dialog
 * flag.
 */
private class RoomEpisodeClick(val rc: RoomClient, val season: Season, val episode: Episode, val epDialogState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        rc.hostChangeEpisode(season.number, episode.number)
        epDialogState.value = false
    }
}

/**
 * Adds nothing when det is null. A season header is added even when none of its episodes are
 * playable, so a season can show with no rows.
 */
private fun LazyListScope.RoomSeasonsItems(epDialogState: MutableState<Boolean>, rc: RoomClient, det: TitleDetail?) {
    if (det != null) {
        for (season in det.seasons) {
            item(
                content = { RoomSeasonHeader(season) },
            )
            items(season.episodes.filter { it.playable }) { episode ->
                // Highlights the episode that is currently playing in the room.
                val current = rc.state?.s == season.number && rc.state?.e == episode.number
                Text(
                    text = "${episode.number}. ${episode.title}",
                    color = if (current) Red else Color.White,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = RoomEpisodeClick(
                                rc = rc,
                                season = season,
                                episode = episode,
                                epDialogState = epDialogState
                            ),
                        )
                        .padding(vertical = 10.dp, horizontal = 0.dp),
                )
            }
        }
    }
}

/**
 * Returns the lambda for the caller to run as LazyListScope content; det is the value captured
 * here.
 */
@androidx.compose.runtime.Composable
internal fun RoomScreenSeasonsContent(epDialogState: MutableState<Boolean>, rc: RoomClient, det: TitleDetail?): LazyListScope.() -> Unit = {
    RoomSeasonsItems(
        epDialogState = epDialogState,
        rc = rc,
        det = det
    )
}
