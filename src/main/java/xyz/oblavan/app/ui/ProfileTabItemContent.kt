/*
 * Draws the profile header card as a lazy-list item. It shows a gradient panel with a circular
 * avatar and the stored profile name. Once the account in meState is loaded, it also shows a
 * contact line and a status badge. Name and avatar come from Svc.prefs, so the card renders before
 * the account arrives and fills in when meState changes. The buttons call changeProfile, or an
 * OpenPlansAction built from ctx.
 */
package xyz.oblavan.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Me

/**
 * Invoked from inside a lazy-list item with that item's scope.
 */
internal class ProfileTabItemContent(
    private val meState: MutableState<Me?>,
    private val changeProfile: () -> Unit,
    private val ctx: Context,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Clip comes before background so the gradient gets the rounded corners. Padding comes
        // last so it insets the content while the gradient still reaches the edges.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF2A1013), panel)))
                .padding(horizontal = 16.dp, vertical = 24.dp)
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Clipping to the circle first makes the border, the background and the image
                // below all follow the round shape.
                Box(
                    Modifier
                        .size(104.dp)
                        .clip(CircleShape)
                        .border(3.dp, red, CircleShape)
                        .background(panel2)
                ) {
                    // Crop scaling fills the 104dp circle with no empty bands and trims whatever
                    // overflows.
                    AsyncImage(
                        Svc.api.img(Svc.prefs.profileAvatar, 320),
                        null,
                        Modifier.fillMaxWidth().height(104.dp),
                        contentScale = ContentScale.Crop
                    )
                }
                // A blank or whitespace-only stored name falls back to the fixed label.
                Text(
                    Svc.prefs.profileName.ifBlank { "Profil" },
                    Modifier.padding(top = 14.dp),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black
                )


                // Reading meState here subscribes this composition, so loading or clearing the
                // account redraws the card. While it is null, no contact line or badge appears.
                val u = meState.value
                if (u != null) {
                    Text(
                        u.email.ifBlank { u.username },
                        Modifier.padding(top = 2.dp),
                        color = muted,
                        fontSize = 13.sp
                    )

                    // Role is checked first, so an admin gets the gold badge even if not approved.
                    // For example, role "user" with approved true gives the green label, and with
                    // approved false the amber one.
                    val (txt, col) = when {
                        u.role == "admin" -> "Yönetici" to Color(0xFFE4C400)
                        u.approved -> "Üyelik aktif" to green
                        else -> "Onay bekliyor" to Color(0xFFFFC15C)
                    }
                    // The first padding is a margin outside the pill. Clip with 50 percent
                    // corners, a 15 percent alpha tint of col, and then the inner padding form the
                    // badge itself.
                    Text(
                        txt,
                        Modifier
                            .padding(top = 10.dp)
                            .clip(RoundedCornerShape(50))
                            .background(col.copy(.15f))
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        color = col,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Row(
                    Modifier.padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // clickable sits after clip so the ripple stays rounded, and before the inner
                    // padding so the whole pill takes taps.
                    Text(
                        "Profil Değiştir",
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0x2EFFFFFF))
                            .clickable(onClick = changeProfile)
                            .padding(horizontal = 18.dp, vertical = 11.dp),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    // This holds the same value as u within one composition, so the plans button
                    // shows only for a loaded, unapproved account.
                    val u3 = meState.value
                    if (u3 != null && !u3.approved) {
                        Text(
                            "Planları Gör",
                            Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(red)
                                .clickable(onClick = OpenPlansAction(ctx))
                                .padding(horizontal = 18.dp, vertical = 11.dp),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                }
            }
        }
    }
}
