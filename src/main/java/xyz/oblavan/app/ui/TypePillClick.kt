/*
 * Handles a tap on a type pill by writing the pill's index i into the shared type state.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Bir tip seçmek seçili etiketi de temizler.
internal class TypePillClick(
    private val i: Int,
    private val typeState: MutableIntState,
    private val tagState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        typeState.intValue = i
        // The empty string is the no-tag value that TagToggleClick also writes.
        tagState.value = ""
    }
}
