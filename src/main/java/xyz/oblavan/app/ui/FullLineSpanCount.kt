/*
 * Gives the result-count grid item a fixed span of three columns.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private val FullLineSpanCount: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(3) }
