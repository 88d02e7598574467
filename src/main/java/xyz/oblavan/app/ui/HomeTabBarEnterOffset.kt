/*
 * Returns the negated height of the top bar, so the bar slides in from above.
 */
package xyz.oblavan.app.ui

/** HomeTab top bar: slide offset. */
internal object HomeTabBarEnterOffset : Function1<Int, Int> {
    override fun invoke(fullHeight: Int): Int {
        return -fullHeight
    }
}
