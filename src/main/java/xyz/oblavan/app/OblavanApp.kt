/*
 * Application entry point that sets up the shared service singletons at process start and supplies
 * Coil's image loader, which reuses the shared HTTP client and adds SVG decoding.
 */
package xyz.oblavan.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import xyz.oblavan.app.download.Dl
import xyz.oblavan.app.update.Updater

class OblavanApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // Must run first, because newImageLoader reads the lateinit Svc.client.
        Svc.init(this)
        Dl.init(this)
        Updater.startPolling()
    }

    // Coil loader — paylaşılan OkHttp istemcisi + SVG çözümleme
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(Svc.client)
            .components { add(SvgDecoder.Factory()) }
            .crossfade(true)
            .build()
}
