/*
 * A span lambda that stretches one grid item across exactly three columns.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private val FullLineSpanRecents: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(3) }
