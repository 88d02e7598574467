/*
 * Renders one lazy-list item as a rounded panel whose body depends on shared state. While loaded
 * is false, the panel shows a spinner. Once it is true and me has watchParty set, it shows a
 * button built from openRoom and mine when mine is non-null, or else a search field bound to
 * query. In every other case it shows a notice with a button from PremiumAction. The panel reads
 * the state fields during composition, so writes made elsewhere redraw it.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.oblavan.app.data.Me

/**
 * The panel holds references to MutableState objects passed in by its creator rather than creating
 * its own, so the caller and the panel see the same values.
 */
internal class BirlikteItemContent(
    private val openRoom: (String) -> Unit,
    private val loaded: MutableState<Boolean>,
    private val me: MutableState<Me?>,
    private val ctx: Context,
    private val mine: MutableState<String?>,
    private val query: MutableState<String>,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // These local aliases of the fields are what the button and field handlers built below
        // receive.
        val openRoom = this.openRoom
        val query = this.query
        val context = this.ctx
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
                            OpenMyRoom(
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
                            onValueChange = remember { QueryChange(query) },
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
                    // PremiumAction is created anew on every recomposition of this branch, using
                    // the Context held by the item.
                    Button(
                        onClick = PremiumAction(context),
                        colors = ButtonDefaults.buttonColors(containerColor = red),
                    ) { Text("Premium") }
                }
            }
        }
    }
}
