/*
 * Draws a rounded panel card for a lazy list item, with a title, a hint, a single-line invite
 * field and a join button. The field reads the invite through inviteValue and writes each edit
 * back through InviteChangeHandler, so every keystroke recomposes the card with the new text.
 * Whether the join button is enabled, and what a click submits, both depend on that text and on
 * busyState.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BirlikteItemContent(
    private val inviteState: androidx.compose.runtime.MutableState<String>,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ctx: android.content.Context,
    private val openRoom: (String) -> Unit
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope) {
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
                .background(panel)
                .padding(16.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            androidx.compose.material3.Text(
                text = "Odaya katıl",
                fontSize = 16.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
            )
            androidx.compose.material3.Text(
                text = "Arkadaşının gönderdiği davet bağlantısını ya da kodu yapıştır.",
                modifier = androidx.compose.ui.Modifier.padding(top = 4.dp, bottom = 10.dp),
                color = muted,
                fontSize = 12.sp
            )
            // Read once per composition, so the field value and the enabled check below see the
            // same text.
            val s: String = inviteValue(inviteState)
            androidx.compose.material3.OutlinedTextField(
                value = s,
                onValueChange = remember { InviteChangeHandler(inviteState) },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsBirlikteScreenKt.lambda_2.getValue(),
                singleLine = true
            )
            // For example, while busy, or when the text is empty or only spaces such as "  ", the
            // button is disabled.
            val enabled: Boolean = !isBusy(busyState) && !s.isBlank()
            val colors =
                androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = red)
            // A fresh JoinInviteAction is built on every recomposition, unlike the remembered
            // change handler.
            androidx.compose.material3.Button(
                onClick = JoinInviteAction(scope, inviteState, ctx, busyState, openRoom),
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                enabled = enabled,
                colors = colors,
                content = ComposableSingletonsBirlikteScreenKt.lambda_3.getValue()
            )
        }
    }
}
