/*
 * Returns a lazy-list item lambda that shows a Card built from ProfileTabCardContent with the
 * given context and logout-confirmation state.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun ProfileTabCardItem(
    ctx: Context,
    confirmLogout: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    Card { ProfileTabCardContent(ctx, confirmLogout) }
}
