/*
 * Writes the chosen page into the shared page state, then empties the tag state, so both change
 * together on every page pick.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** HomeTab: selects a page and clears the tag filter. */
internal class HomeTabSelectPage(
val page: MutableIntState,
val tag: MutableState<String>,
) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        page.intValue = index
        tag.value = ""
    }
}
