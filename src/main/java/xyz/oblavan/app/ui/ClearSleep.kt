/*
 * Cancels both sleep modes: sleepAt 0 means no timed stop, and sleepEnd false turns off
 * stop-at-end.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ClearSleep(private val sleepAt: MutableLongState, private val sleepEnd: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { sleepAt.longValue = 0L; sleepEnd.value = false }
}
