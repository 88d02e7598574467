/*
 * Returns the negated height of the top bar, so the bar slides out upward.
 */
package xyz.oblavan.app.ui

/** HomeTab top bar: slide offset. */
internal object HomeTabBarExitOffset : Function1<Int, Int> {
    override fun invoke(fullHeight: Int): Int {
        return -fullHeight
    }
}
