/*
 * Holds one catalog entry and derives display values from its raw fields: a new-badge flag, a
 * movie check, a poster image and a type label.
 */
package xyz.oblavan.app.data

data class Title(
    val id: Int,
    val type: String,
    val title: String,
    val year: String,
    val time: String,
    val imdb: String,
    val quality: String,
    val dubbed: Boolean,
    val desc: String,
    val cast: String,
    val thumb: String,
    val topThumb: String,
    val tags: List<String>,
    val lists: List<String>,
    val rank: Int,
    val playable: Boolean,
    val top10: Int = 0,
    val textLogo: String = "",
    val pid: String = "",
    val listThumb: String = "",
    val soon: Boolean = false,
    val soonText: String = "",
    val newManual: Boolean = false,
    val newOff: Boolean = false,
    val newUntil: Long = 0L,
    val added: Long = 0L,
    val seasonBadge: Int = 0,
    val seasonText: String = "",
    val seasonCount: Int = 0,
) {
    /** YENİ etiketi: bekleyen değil, elle-kapalı değil,
     *  (elle-yeni ve süresi dolmamış) ya da (eklenişten beri 2 haftadan az). */
    val isNew: Boolean
        get() {
            if (soon || newOff) return false
            // Whole epoch seconds, so newUntil and added are read as seconds.
            val now = System.currentTimeMillis() / 1000
            // A newUntil of 0 means the manual badge never expires.
            if (newManual && (newUntil == 0L || now < newUntil)) return true
            // An added of 0 is never new; the window is 1209600 seconds, so a title added ten days
            // ago still shows the badge.
            return added > 0L && now - added < 14L * 24 * 3600
        }

    val isMovie: Boolean get() = type == "movie"
    val poster: String get() = if (topThumb.isNotBlank()) topThumb else thumb

    /**
     * Any type other than movie or series, even a blank one, is labelled Anime.
     */
    val typeLabel: String
        get() = when (type) {
            "movie" -> "Film"
            "series" -> "Dizi"
            else -> "Anime"
        }
}
