package xyz.oblavan.app.ui

import androidx.media3.common.Tracks

/** Один трек для выбора: тип, группа, индекс в группе,
 *  метка и признак текущего выбора. */
internal data class TrackOpt(
    val type: Int,
    val group: Tracks.Group,
    val idx: Int,
    val label: String,
    val selected: Boolean,
)
