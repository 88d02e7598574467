/*
 * Builds the action that flips chatOpen on each call, so one control both opens and closes the
 * chat.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

private class ChatOpenToggle(val chatOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        chatOpen.value = !chatOpen.value
    }
}

@androidx.compose.runtime.Composable
internal fun ChatToggleAction(chatOpen: MutableState<Boolean>): () -> Unit = ChatOpenToggle(
    chatOpen = chatOpen
)
