/*
 * A click handler bound to one series: calling it passes that series' id to onOpen.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Seri

/** SeriesRail card click: opens the series. */
internal class SeriesRailOpen(val onOpen: (Int) -> Unit, val s: Seri) : Function0<Unit> {
    override fun invoke() {
        onOpen(s.id)
    }
}
