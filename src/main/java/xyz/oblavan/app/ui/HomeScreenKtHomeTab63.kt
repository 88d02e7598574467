/*
 * Negates the index it receives, turning 5 into -5 and -2 into 2.
 */
package xyz.oblavan.app.ui

/** HomeTab lambda: negates the given row index. */
internal object HomeScreenKtHomeTab63 : Function1<Int, Int> {
    override fun invoke(p1: Int): Int {
        return -p1
    }
}
