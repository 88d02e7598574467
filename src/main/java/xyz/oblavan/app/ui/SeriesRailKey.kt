/*
 * Uses a series' id as its list key, so ids must not repeat within one rail.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Seri

/** LazyRow items(key) value for SeriesRail. */
internal object SeriesRailKey : Function1<Seri, Int> {
    override fun invoke(s: Seri): Int {
        return s.id
    }
}
