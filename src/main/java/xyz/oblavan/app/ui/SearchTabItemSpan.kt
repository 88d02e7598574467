/*
 * Adapts a per-item span function to index-based span lookup. Each call fetches items[index] and
 * passes it along with the unchanged span scope.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import xyz.oblavan.app.data.Title

internal class ItemSpan(
    val span: Function2<LazyGridItemSpanScope, Title?, GridItemSpan>,
    val items: List<Title?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * An index outside items throws IndexOutOfBoundsException before span runs.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }
}
