/*
 * Describes one downloaded item and derives its progress key and display label from its fields.
 */
package xyz.oblavan.app.data

// Metadata for a downloaded movie or episode, keyed by contentId.
data class DownloadMeta(
    val contentId: String,
    val titleId: Int,
    val episodeId: Int,      // 0 = movie
    val titleName: String,
    val type: String,
    val season: Int,
    val episode: Int,
    val episodeTitle: String,
    val posterPath: String,
    val addedAt: Long,
    val introStart: Double?,
    val introEnd: Double?,
) {
    val isMovie get() = episodeId == 0
    /**
     * Movies pass season 0 whatever the season field holds.
     */
    val progKey: String get() = progKey(titleId, if (isMovie) 0 else season, episode)
    /**
     * For season 2, episode 5 and title Pilot this gives S2 B5 · Pilot; a blank title drops the
     * separator.
     */
    val label: String get() =
        if (isMovie) titleName else "S$season B$episode" + (if (episodeTitle.isBlank()) "" else " · $episodeTitle")
}
