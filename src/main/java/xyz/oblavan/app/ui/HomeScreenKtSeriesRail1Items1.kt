/*
 * Ignores its argument and always returns null, whatever value it is given.
 */
package xyz.oblavan.app.ui

/** Default LazyRow items lambda for SeriesRail that returns null. */
internal object HomeScreenKtSeriesRail1Items1 : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
