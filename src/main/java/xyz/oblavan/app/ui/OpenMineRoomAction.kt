/*
 * Passes the current mine value to openRoom when invoked.
 */
package xyz.oblavan.app.ui

internal class OpenMineRoomAction(
    private val openRoom: (String) -> Unit,
    private val mineState: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Requires a non-null mine value; null throws NullPointerException here.
        openRoom(mineState.value!!)
    }
}
