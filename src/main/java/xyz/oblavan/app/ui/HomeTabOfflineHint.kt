/*
 * Lazy-list item that shows one padded line of muted text whose message depends on the online
 * flag.
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeTabOfflineHint(
    private val online: Boolean
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The first message appears only when online is false; when online is true, the second
        // message is shown.
        val s = if (!online) "Katalog yüklenemedi. İnternete bağlanınca burada görünür."
        else "Yükleniyor…"
        Text(
            text = s,
            modifier = Modifier.padding(24.dp),
            color = muted,
        )
    }
}
