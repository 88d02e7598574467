package xyz.oblavan.app.ui

import androidx.media3.common.Tracks

/** Seçim için tek bir iz: tür, grup, grup içindeki dizin,
 *  etiket ve şu anki seçim işareti. */
internal data class TrackOpt(
    val type: Int,
    val group: Tracks.Group,
    val idx: Int,
    val label: String,
    val selected: Boolean,
)
