/*
 * Builds the leave action. A host gets the confirmation dialog by setting confirmLeave to true,
 * while anyone else exits at once through onExit.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import xyz.oblavan.app.data.RoomClient

private class LeaveRoomClick(val rc: RoomClient, val confirmLeave: MutableState<Boolean>, val onExit: () -> Unit) : () -> Unit {
    override fun invoke() {
        if (rc.isHost) confirmLeave.value = true else onExit()
    }
}

@androidx.compose.runtime.Composable
internal fun LeaveRoomAction(rc: RoomClient, confirmLeave: MutableState<Boolean>, onExit: () -> Unit): () -> Unit = LeaveRoomClick(
    rc = rc,
    confirmLeave = confirmLeave,
    onExit = onExit
)
