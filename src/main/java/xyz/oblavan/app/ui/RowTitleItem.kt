/*
 * Composes a lazy-list header; reading tag.value here subscribes it to that state, while filtered
 * is fixed when the instance is built.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xyz.oblavan.app.data.Title

// Header item showing the selected tag and the number of matching titles
internal class RowTitleItem(private val filtered: List<Title>, private val tag: MutableState<String>) {
    @Composable fun invoke(scope: LazyItemScope) {
        // Tag "Drama" with three filtered titles shows "Drama (3)".
        RowTitle("${tag.value} (${filtered.size})")
    }
}
