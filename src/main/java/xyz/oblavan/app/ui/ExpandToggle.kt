/*
 * Flips the shared expanded flag, so any composable reading this MutableState recomposes.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class ExpandToggle(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
