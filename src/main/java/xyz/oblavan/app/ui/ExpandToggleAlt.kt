/*
 * Inverts the shared expanded flag; two calls restore the original value.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class ExpandToggleAlt(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
