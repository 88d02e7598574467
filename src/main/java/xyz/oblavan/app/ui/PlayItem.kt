package xyz.oblavan.app.ui

// ------------------------------------------------------------------ Oynatma

data class PlayItem(
    val contentId: String,
    val titleId: Int,
    val episodeId: Int,
    val title: String,
    val subtitle: String,
    val introStart: Double? = null, val introEnd: Double? = null,
    val creditsStart: Double? = null,
    val key: String = "",
    val thumb: String = "",
)
