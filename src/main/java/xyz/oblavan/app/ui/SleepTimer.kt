/*
 * Sets a timed pause m minutes from now, turns off stop-at-end, shows a toast and closes the
 * panel.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class SleepTimer(private val m: Int, private val sleepEnd: MutableState<Boolean>, private val sleepAt: MutableLongState, private val ctx: Context, private val panel: MutableState<String?>) : () -> Unit {
    /**
     * For m 30, sleepAt becomes the current time plus 1,800,000 ms.
     */
    override fun invoke() { sleepEnd.value = false; sleepAt.longValue = System.currentTimeMillis() + m * 60_000L; toast(ctx, "$m dakika sonra duraklatılacak"); panel.value = null }
}
