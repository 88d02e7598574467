package xyz.oblavan.app.ui

import androidx.media3.exoplayer.source.MediaSource
import xyz.oblavan.app.download.Dl

/** İndirilmiş (çevrimdışı) içerik için oynatma kaynağı. */
internal fun playerOfflineSource(cur: PlayItem): MediaSource? = Dl.offlineSource(cur.contentId)
