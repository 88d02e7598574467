/*
 * Queues a whole season when invoked by handing downloadSeason the title, the season's number and
 * its episode list, plus the stored callback, scope and context.
 */
package xyz.oblavan.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import xyz.oblavan.app.data.Season
import xyz.oblavan.app.data.Title

internal class DownloadSeasonAction(
    private val title: Title,
    private val season: Season,
    private val askNotif: () -> Unit,
    private val scope: CoroutineScope,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        downloadSeason(askNotif, scope, ctx, title, season.number, season.episodes)
    }
}
