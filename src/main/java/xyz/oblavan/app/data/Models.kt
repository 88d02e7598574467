/*
 * Turns server JSON into Title and TitleDetail models using null-tolerant helpers. str gives ""
 * and dbl gives null for missing or JSON-null fields, and strings drops blank array entries.
 * parseDetail walks the seasons and their episodes and reuses parseTitle for the top-level fields.
 */
package xyz.oblavan.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * isNull is true for both a missing key and JSON null, so the field becomes "" rather than the
 * text "null".
 */
fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key, "")
/**
 * optDouble returns NaN for missing or non-numeric values, and this maps that to null, so absent
 * intro or credits markers stay null.
 */
fun JSONObject.dbl(key: String): Double? = if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

/**
 * Blank entries are removed, so ["a", " "] gives ["a"].
 */
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it, "") }.filter { it.isNotBlank() }

/**
 * Missing fields fall back to 0, false or "". seasonCount is only the length of the "seasons"
 * array, and the seasons themselves are not parsed here.
 */
fun parseTitle(o: JSONObject) = Title(
    id = o.optInt("id"),
    type = o.str("type"),
    title = o.str("title"),
    year = o.str("year"),
    time = o.str("time"),
    imdb = o.str("imdb"),
    quality = o.str("quality"),
    dubbed = o.optBoolean("dubbed", false),
    desc = o.str("desc"),
    cast = o.str("cast"),
    thumb = o.str("thumb"),
    topThumb = o.str("top_thumb"),
    tags = o.optJSONArray("tags")?.strings() ?: emptyList(),
    lists = o.optJSONArray("lists")?.strings() ?: emptyList(),
    rank = o.optInt("rank", 0),
    playable = o.optBoolean("playable", false),
    top10 = o.optInt("top10", 0),
    textLogo = o.str("text_logo"),
    pid = o.str("pid"),
    listThumb = o.str("list_thumb"),
    soon = o.optBoolean("soon", false),
    soonText = o.str("soon_text"),
    newManual = o.optBoolean("new_manual", false),
    newOff = o.optBoolean("new_off", false),
    newUntil = o.optLong("new_until", 0),
    added = o.optLong("added", 0),
    seasonBadge = o.optInt("season_badge", 0),
    seasonText = o.str("season_text"),
    seasonCount = o.optJSONArray("seasons")?.length() ?: 0,
)

fun parseDetail(o: JSONObject): TitleDetail {
    val seasons = mutableListOf<Season>()
    o.optJSONArray("seasons")?.let { sj ->
        for (i in 0 until sj.length()) {
            // Entries that are not objects are skipped, so the season index can differ from the
            // array position.
            val s = sj.optJSONObject(i) ?: continue
            val eps = mutableListOf<Episode>()
            s.optJSONArray("episodes")?.let { ej ->
                for (j in 0 until ej.length()) {
                    val e = ej.optJSONObject(j) ?: continue
                    eps.add(
                        Episode(
                            id = e.optInt("id"),
                            number = e.optInt("ep_number"),
                            title = e.str("title"),
                            desc = e.str("epsode_desc"),
                            playable = e.optBoolean("playable", false),
                            introStart = e.dbl("intro_start"),
                            introEnd = e.dbl("intro_end"),
                            creditsStart = e.dbl("credits_start"),
                            cover = e.str("cover"),
                        )
                    )
                }
            }
            // A season is added even when it has no episodes array, and its list is then empty.
            seasons.add(Season(s.optInt("season_number"), eps))
        }
    }
    // The same object feeds both the summary fields and the seasons.
    return TitleDetail(parseTitle(o), seasons)
}
