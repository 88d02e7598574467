/*
 * Tapping recent search r copies it into the query state, replacing whatever was typed.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class RecentPick(
    private val r: String,
    private val qState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        qState.value = r
    }
}
