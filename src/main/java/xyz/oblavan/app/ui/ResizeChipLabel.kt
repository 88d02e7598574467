/*
 * Holds a fixed chip label string and draws it as plain Text when invoked.
 */
package xyz.oblavan.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of a resize mode chip.
internal class ResizeChipLabel(
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Text(label)
    }
}
