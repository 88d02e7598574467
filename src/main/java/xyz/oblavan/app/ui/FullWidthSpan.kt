/*
 * Span callback for lazy grid items that should stretch across a row.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Öğe ızgaranın üç sütununu kaplar.
internal object FullWidthSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    /**
     * The span is fixed at 3 rather than maxLineSpan, so the item fills the row only when the grid
     * has three columns.
     */
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(3)
}
