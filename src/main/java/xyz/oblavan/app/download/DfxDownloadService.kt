/*
 * Runs Media3's foreground download service over the shared manager from Dl, showing one progress
 * notification built from the current download list; no scheduler is supplied for restarting the
 * service.
 */
package xyz.oblavan.app.download

import android.app.Notification
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import xyz.oblavan.app.R

/**
 * The progress notification refreshes every 1000 ms, and the final 0 gives the channel no
 * description resource.
 */
class DfxDownloadService : DownloadService(NOTIFICATION_ID, 1000L, CHANNEL_ID, R.string.download_channel, 0) {

    /**
     * Dl.init must already have run, since Dl.manager is lateinit and throws if unassigned.
     */
    override fun getDownloadManager(): DownloadManager = Dl.manager

    override fun getScheduler(): Scheduler? = null

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification = DownloadNotificationHelper(this, CHANNEL_ID)
        .buildProgressNotification(this, android.R.drawable.stat_sys_download, null, null, downloads, notMetRequirements)

    companion object {
        const val CHANNEL_ID = "oblavan_downloads"
        const val NOTIFICATION_ID = 7001
    }
}
