/*
 * Draws the two rounded panel cards of the Birlikte screen's lazy list. invoke draws the join
 * card, with a title, a hint, a single-line invite field and a join button. The field reads the
 * invite from inviteState and writes each edit back through InviteChangeHandler, so every
 * keystroke recomposes the card with the new text. Whether the join button is enabled, and what a
 * click submits, both depend on that text and on busyState.
 *
 * create draws the "Oda kur" card, whose body depends on shared state. While loaded is false, the
 * panel shows a spinner. Once it is true and me has watchParty set, it shows a button built from
 * openRoom and mine when mine is non-null, or else a search field bound to query. In every other
 * case it shows a notice with a button from OpenPlansAction. The panel reads the state fields
 * during composition, so writes made elsewhere redraw it.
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import xyz.oblavan.app.data.Me

internal class BirlikteItemContent(
    private val inviteState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ctx: android.content.Context,
    private val openRoom: (String) -> Unit,
    private val loaded: MutableState<Boolean>,
    private val me: MutableState<Me?>,
    private val mine: MutableState<String?>,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(panel)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Odaya katıl",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Arkadaşının gönderdiği davet bağlantısını ya da kodu yapıştır.",
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
                color = muted,
                fontSize = 12.sp
            )
            // Read once per composition, so the field value and the enabled check below see the
            // same text.
            val s: String = inviteState.value
            OutlinedTextField(
                value = s,
                onValueChange = remember { InviteChangeHandler(inviteState) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Davet bağlantısı ya da kod") },
                singleLine = true
            )
            // For example, while busy, or when the text is empty or only spaces such as "  ", the
            // button is disabled.
            val enabled: Boolean = !busyState.value && !s.isBlank()
            val colors =
                ButtonDefaults.buttonColors(containerColor = red)
            // A fresh JoinInviteAction is built on every recomposition, unlike the remembered
            // change handler.
            Button(
                onClick = JoinInviteAction(scope, inviteState, ctx, busyState, openRoom),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                enabled = enabled,
                colors = colors,
                content = { Text("Katıl") }
            )
        }
    }

    @Composable
    fun create(
        itemScope: LazyItemScope,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(panel)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Oda kur", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Until loaded becomes true, neither me nor mine is read, so a null me during loading
            // shows the spinner instead of the Premium notice.
            if (!loaded.value) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(26.dp), color = red)
                }
            } else {
                val me = me.value
                // A null me fails this comparison just as a false flag does, so a missing profile
                // falls through to the Premium branch.
                if (me?.watchParty == true) {
                    // A non-null mine replaces the search field with the return button.
                    if (mine.value != null) {
                        Text(
                            "Açık bir odan var.",
                            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
                            color = muted,
                            fontSize = 13.sp,
                        )
                        // This is keyed on openRoom, so the handler is rebuilt only when that
                        // callback changes. mine is passed as the state holder itself, not its
                        // current value.
                        val openMyRoom = remember(openRoom) {
                            OpenMineRoomAction(
                                openRoom,
                                mine,
                            )
                        }
                        Button(
                            onClick = openMyRoom,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = red),
                        ) { Text("Odana dön") }
                    } else {
                        Text(
                            "İzlemek istediğin içeriği seç. Oda kurulduktan sonra içerik değişmez; dizilerde bölümler arası geçiş yapılabilir.",
                            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
                            color = muted,
                            fontSize = 12.sp,
                        )
                        // The change handler is remembered with no key, so it stays bound to the
                        // first query state seen in this composition.
                        OutlinedTextField(
                            value = query.value,
                            onValueChange = remember { QueryChangeHandler(query) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("İçerik ara") },
                            singleLine = true,
                        )
                    }
                } else {
                    Text(
                        "Oda kurmak Premium üyelere özel. Odalara katılmak ise tüm onaylı hesaplara açık.",
                        modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
                        color = muted,
                        fontSize = 13.sp,
                    )
                    // OpenPlansAction is created anew on every recomposition of this branch, using
                    // the Context held by the item.
                    Button(
                        onClick = OpenPlansAction(ctx),
                        colors = ButtonDefaults.buttonColors(containerColor = red),
                    ) { Text("Premium") }
                }
            }
        }
    }
}
