/*
 * Each call creates a new, separate observable string state that starts out empty.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object QueryStateInit : Function0<MutableState<String>> {
    override operator fun invoke(): MutableState<String> = mutableStateOf("")
}
