/*
 * Builds the content for one pill in a lazy row of pages. Index i selects the label
 * PAGES[i].first, and the pill is selected when i equals page. Tapping it calls onPage(i).
 */
package xyz.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * i must be a valid index into PAGES. If page is outside that range, no pill is selected.
 */
internal fun PageTab(page: Int, onPage: (Int) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val sel = i == page
    Text(PAGES[i].first, color = if (sel) Color.Black else Color.White, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, fontSize = 14.sp,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (sel) Color.White else Color(0x24FFFFFF))
            .clickable { onPage(i) }.padding(horizontal = 16.dp, vertical = 8.dp))
}
