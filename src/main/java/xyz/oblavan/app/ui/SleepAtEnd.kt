/*
 * Switches to stop-at-end mode: it zeroes sleepAt to clear any timed deadline, sets sleepEnd and
 * closes the panel.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class SleepAtEnd(private val sleepAt: MutableLongState, private val sleepEnd: MutableState<Boolean>, private val panel: MutableState<String?>) : () -> Unit {
    override fun invoke() { sleepAt.longValue = 0L; sleepEnd.value = true; panel.value = null }
}
