/*
 * Returns the negated index, so 3 becomes -3 and 0 stays 0.
 */
package xyz.oblavan.app.ui

/** HomeTab lambda: negates the given row index. */
internal object HomeScreenKtHomeTab62 : Function1<Int, Int> {
    override fun invoke(p1: Int): Int {
        return -p1
    }
}
