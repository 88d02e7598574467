/*
 * Renders one type pill per lazy list index, labelled with TYPE_CHIPS[i].first and bound to the
 * shared type and tag states.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TypePillItem(
    private val typeState: MutableIntState,
    private val tagState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The pill is selected when the stored type equals i, and its click handler carries that
        // same i back into the state.
        FilterPill(TYPE_CHIPS[i].first, typeState.intValue == i, onClick = TypePillClick(i, typeState, tagState))
    }
}
