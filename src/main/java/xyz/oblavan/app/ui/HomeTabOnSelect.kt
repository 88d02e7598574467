/*
 * Tab-selection callback that accepts any index and does nothing with it.
 */
package xyz.oblavan.app.ui

internal object HomeTabOnSelect : Function1<Int, Unit> {
    override fun invoke(index: Int): Unit = Unit
}
