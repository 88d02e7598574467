/*
 * Packs join's inputs into a no-argument callback, so a button's onClick can call join with the
 * captured scope, states, context and openRoom.
 */
package xyz.oblavan.app.ui

internal class JoinInviteAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val inviteState: androidx.compose.runtime.MutableState<String>,
    private val ctx: android.content.Context,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val openRoom: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        join(scope, inviteState, ctx, busyState, openRoom)
    }
}
