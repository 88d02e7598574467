/*
 * Holds one download's state, progress percentage and byte count as sampled by Dl's polling loop,
 * with flags that group the raw state values.
 */
package xyz.oblavan.app.download

import androidx.media3.exoplayer.offline.Download

data class DlState(
    /** Download.STATE_* constant. */
    val state: Int,
    val percent: Float,
    val bytes: Long
) {
    val completed: Boolean get() = state == Download.STATE_COMPLETED
    val failed: Boolean get() = state == Download.STATE_FAILED
    val active: Boolean
        get() = state == Download.STATE_DOWNLOADING ||
            state == Download.STATE_QUEUED ||
            state == Download.STATE_RESTARTING
}
