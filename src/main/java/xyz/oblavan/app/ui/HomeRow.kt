package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Seri
import xyz.oblavan.app.data.Title

/** A named row of titles with its kind and optional series. */
data class HomeRow(
    val name: String,
    val items: List<Title>,
    val kind: Int,
    val series: List<Seri> = emptyList(),
)
