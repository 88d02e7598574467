/*
 * Click handler that flips one title's expanded flag in a shared observable map.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class DownloadsTabToggleExpanded(private val expanded: SnapshotStateMap<Int, Boolean>, private val tid: Int, private val isOpen: Boolean): Function0<Unit> {
    /**
     * Uses isOpen as it was when the handler was built, not the map's current entry, so isOpen =
     * true always writes false for tid; the map write makes its readers recompose.
     */
    override fun invoke() { expanded[tid] = !isOpen }
}
