/*
 * Marks every notification as read. The server request runs in the background on scope, while the
 * local list and unread count are updated at once without waiting for it.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Notif

/** HomeTab: marks all notifications as read. */
internal class HomeTabMarkAllRead(
val scope: CoroutineScope,
val notifs: MutableState<List<Notif>>,
val unread: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            try {
                Svc.api.markAllRead()
            } catch (e: Exception) {
            }
        }
        // Runs as soon as launch returns, so the UI changes before the request completes; copy
        // builds new items and a new list, so the state sees a new value.
        notifs.value = notifs.value.map { it.copy(read = true) }
        unread.intValue = 0
    }
}
