/*
 * Draws the 4K quality pill in a lazy list, reading and toggling the same quality state that
 * QualityHdItem uses.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class Quality4kItem(
    private val qualityState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Highlighted only while quality is 1; reading intValue here recomposes the pill when
        // either quality pill changes it.
        FilterPill(
            "4K",
            qualityState.intValue == 1,
            onClick = Quality4kToggle(qualityState),
        )
    }
}
