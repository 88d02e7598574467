/*
 * Holds one app-wide observable room value, starting as null, shared by every collector.
 */
package xyz.oblavan.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

object Deep {
    // Current room, or null when none is set.
    val room: MutableStateFlow<String?> = MutableStateFlow(null)
}
