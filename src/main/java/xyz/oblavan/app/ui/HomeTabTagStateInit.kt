/*
 * Each call creates a new mutable string state holding the empty string, separate from any other
 * caller's state.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** `tag` state default in HomeTab. */
internal object HomeTabTagStateInit : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
