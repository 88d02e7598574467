/*
 * Content-type function that returns null for any item.
 */
package xyz.oblavan.app.ui

object DownloadsTabNullContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
