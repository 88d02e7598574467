/*
 * A span lambda that makes its grid item cover three columns.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private val FullLineSpanResults: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(3) }
