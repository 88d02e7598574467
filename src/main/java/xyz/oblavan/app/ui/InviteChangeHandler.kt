/*
 * Writes each edited invite text into the held invite state.
 */
package xyz.oblavan.app.ui

internal class InviteChangeHandler(
    private val inviteState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        inviteState.value = value
    }
}
