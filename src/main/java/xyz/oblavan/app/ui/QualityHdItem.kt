/*
 * Draws the HD quality pill in a lazy list, reading and toggling the same quality state that
 * Quality4kItem uses.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class QualityHdItem(
    private val qualityState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Highlighted only while quality is 2; reading intValue here recomposes the pill when
        // either quality pill changes it.
        FilterPill(
            "HD",
            qualityState.intValue == 2,
            onClick = QualityHdToggle(qualityState),
        )
    }
}
