/*
 * Ignores its argument and always returns null, whatever value it is given.
 */
package xyz.oblavan.app.ui

/** Default LazyRow items lambda for SeriesRail that returns null. */
internal object SeriesRailNullContentType : Function1<Any?, Any?> {
    override fun invoke(s: Any?): Any? {
        return null
    }
}
