/*
 * Lazy-list item that draws the HeroPager for the hero titles, passing it the current page index
 * from heroIdx and the open-title callback.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import xyz.oblavan.app.data.Title

internal class HomeTabHeroItem(
    private val heroes: List<Title>,
    private val openTitle: (Int) -> Unit,
    private val heroIdx: MutableIntState
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        HeroPager(heroes, heroIdx.intValue, openTitle)
    }
}
