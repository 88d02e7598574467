/*
 * Builds download ids, for example "t12" for title 12 and "e12_3" for its episode 3, and picks a
 * source by the saved label, ignoring a blank one.
 */
package xyz.oblavan.app.download

import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Source

/** Download content ids. */
fun movieId(titleId: Int) = "t$titleId"
fun episodeContentId(titleId: Int, episodeId: Int) = "e${titleId}_$episodeId"

/** The explicitly-preferred source, falling back to the first available one. */
fun pickSource(list: List<Source>): Source? {
    val preferred = Svc.prefs.sourceLabel
    return list.firstOrNull { !preferred.isNullOrBlank() && it.label == preferred }
        ?: list.firstOrNull()
}
