/*
 * Reads the list's first visible item index and that item's scroll offset, returned together as
 * one pair.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal class HomeTabScrollPosition(
    private val listState: LazyListState
) : Function0<Pair<Int, Int>> {
    override fun invoke(): Pair<Int, Int> =
        (listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset)
}
