/*
 * Holds one saved watch position, with its fraction clamped to 0..1, the title id parsed from the
 * key prefix, and a movie flag from the suffix.
 */
package xyz.oblavan.app.data

/** Yarıda kalan izleme. contentId = "<titleId>_MOVIE" veya "<titleId>_S<season>_E<episode>". */
data class Progress(
    val contentId: String,
    val posMs: Long,
    val durMs: Long,
    val ts: Long        // millis, son güncelleme
) {
    val fraction: Float get() = if (durMs > 0) (posMs.toFloat() / durMs).coerceIn(0f, 1f) else 0f
    val titleId: Int? get() = contentId.substringBefore('_').toIntOrNull()
    val isMovie: Boolean get() = contentId.endsWith("_MOVIE")
}
