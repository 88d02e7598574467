/*
 * Every invocation returns a new observable string state holding an empty string.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TagStateInit : Function0<MutableState<String>> {
    override operator fun invoke(): MutableState<String> = mutableStateOf("")
}
