/*
 * Lazy-list item that only reserves empty vertical space in the list.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeTabSpacerItem(
    private val online: Boolean
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The height depends only on online: 112 dp when true and 150 dp when false.
        Spacer(Modifier.height(
            if (online) 112.dp else 150.dp,
        ))
    }
}
