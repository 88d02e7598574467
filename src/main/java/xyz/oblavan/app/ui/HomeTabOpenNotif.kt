/*
 * Adapts a one-argument notification callback to homeTabOpenLink. It forwards the catalog, the
 * coroutine scope, the title opener and the notification list, unread count and panel states
 * captured at construction.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import xyz.oblavan.app.data.Notif
import xyz.oblavan.app.data.Title

/** HomeTab: opens the link of a tapped notification. */
internal class HomeTabOpenNotif(
val catalog: List<Title>,
val scope: CoroutineScope,
val openTitle: (Int) -> Unit,
val notifs: MutableState<List<Notif>>,
val unread: MutableIntState,
val showNotifs: MutableState<Boolean>,
) : Function1<Notif, Unit> {
    override fun invoke(notif: Notif) {
        // The tapped notification is passed last, after all the captured values.
        homeTabOpenLink(
            catalog, scope, openTitle, notifs, unread, showNotifs, notif
        )
    }
}
