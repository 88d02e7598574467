/*
 * Click callback that calls enterPip with the held activity and context, adding no logic of its
 * own.
 */
package xyz.oblavan.app.ui

import android.app.Activity
import android.content.Context

internal class EnterPipClick(
    private val activity: Activity,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        enterPip(activity, ctx)
    }
}
