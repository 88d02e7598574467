/*
 * Shows a profile picker that loads the account's profiles once, then lets the user choose one or
 * log out. A single effect fetches the list into `profiles`. A 401 from the API hands control to
 * onLogout, and any other failure sets `error`. The body switches among three states: a grid once
 * the list is loaded, an error with an optional offline button when loading failed, and a spinner
 * otherwise. Picking a profile stores its id, name and avatar in Svc.prefs before calling
 * onPicked, and that stored id also marks the highlighted card.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.ApiException
import xyz.oblavan.app.data.Profile

@Composable
fun ProfilesScreen(onPicked: () -> Unit, onLogout: () -> Unit) {
    // Null means not loaded yet, which shows the spinner; an empty list is different and shows an
    // empty grid.
    var profiles by remember { mutableStateOf<List<Profile>?>(null) }
    // Shown only while profiles is still null.
    var error by remember { mutableStateOf<String?>(null) }
    // Re-read on every recomposition; a positive stored id from an earlier pick enables the
    // offline button.
    val hasProfile = Svc.prefs.profileId > 0

    // Keyed on Unit, so the fetch runs once when the screen enters composition and is never
    // retried here. ApiException must be caught before Exception, or the 401 check would never
    // run. On 401 error stays null, so the spinner remains while onLogout navigates away.
    LaunchedEffect(Unit) {
        try { profiles = Svc.api.profiles() }
        catch (e: ApiException) { if (e.status == 401) onLogout() else error = e.message }
        catch (_: Exception) { error = "İnternet yok" }
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(logoIcon, null, Modifier.size(26.dp), tint = Color.Unspecified)
            Text("OBLAVAN", color = red, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp, modifier = Modifier.padding(start = 6.dp))
        }
        Spacer(Modifier.height(40.dp))
        Text("Kim izliyor?", fontSize = 30.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(28.dp))

        // A local copy lets the delegated state be smart-cast to non-null.
        val list = profiles
        if (list != null) {
            // weight(1f) gives the grid the leftover height, keeping the logout text pinned below
            // it.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                items(list) { p ->
                    val selected = p.id == Svc.prefs.profileId
                    Column(
                        Modifier.clip(RoundedCornerShape(12.dp)).clickable {
                            // Prefs are written before onPicked so whatever runs next already sees
                            // the new profile.
                            Svc.prefs.profileId = p.id
                            Svc.prefs.profileName = p.name
                            Svc.prefs.profileAvatar = p.avatar
                            onPicked()
                        },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            Modifier.fillMaxWidth().aspectRatio(1f)
                                .clip(RoundedCornerShape(12.dp)).background(panel2)
                                .then(if (selected) Modifier.border(3.dp, Color.White, RoundedCornerShape(12.dp)) else Modifier)
                        ) {
                            AsyncImage(
                                model = Svc.api.img(p.avatar, 320), contentDescription = p.name,
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                            )
                            // Kid profiles get a small label over the bottom-left of the avatar.
                            if (p.isKid) Text(
                                "ÇOCUK", Modifier.align(Alignment.BottomStart).padding(8.dp)
                                    .clip(RoundedCornerShape(4.dp)).background(Color(0xCC000000))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                fontSize = 10.sp, fontWeight = FontWeight.Black
                            )
                        }
                        Text(
                            p.name, Modifier.padding(top = 10.dp),
                            color = if (selected) Color.White else Color(0xFFB3B3B3),
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        } else if (error != null) {
            // The elvis is needed because delegated state cannot be smart-cast, even after the
            // null check above.
            Text(error ?: "", color = muted)
            Spacer(Modifier.height(16.dp))
            // Without a stored profile, logging out is the only way off this error state.
            if (hasProfile) {
                // Kayıtlı profil varsa ağ olmadan da devam edilebilir.
                Box(
                    Modifier.clip(RoundedCornerShape(8.dp)).background(red)
                        .clickable { onPicked() }.padding(horizontal = 24.dp, vertical = 14.dp)
                ) { Text("Çevrimdışı devam et", fontWeight = FontWeight.Bold) }
            }
            // Takes the grid's place in the layout so the logout text still sits at the bottom.
            Spacer(Modifier.weight(1f))
        } else {
            // Also fills the remaining height, centering the spinner.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = red) }
        }

        // Present in all three states, so the user can always leave the screen.
        Text(
            "Çıkış yap",
            Modifier.padding(vertical = 14.dp).clip(RoundedCornerShape(8.dp)).clickable { onLogout() }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = muted, fontSize = 14.sp
        )
    }
}
