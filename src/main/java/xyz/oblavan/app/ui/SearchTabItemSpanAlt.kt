package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import xyz.oblavan.app.data.Title

/**
 * Maps an index to a span by reading items[index] and forwarding it, with the same scope, to span.
 */
internal class ItemSpanAlt(
    val span: Function2<LazyGridItemSpanScope, Title?, GridItemSpan>,
    val items: List<Title?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The element may be null, and span must accept that case.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }
}
