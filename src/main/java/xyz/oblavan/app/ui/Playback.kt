/*
 * Shared play queue and position, replaced together by start.
 */
package xyz.oblavan.app.ui

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Aktif oynatma sırası ve konumu. */
object Playback { var queue = listOf<PlayItem>(); var index = 0
    /**
     * Clamps at: 7 with 3 items gives 2, and an empty list gives 0.
     */
    fun start(items: List<PlayItem>, at: Int) { queue = items; index = at.coerceIn(0, (items.size - 1).coerceAtLeast(0)) } }
