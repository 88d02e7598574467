/*
 * Key function that ignores its argument and always returns null.
 */
package xyz.oblavan.app.ui

object DownloadsTabNullKeyOne : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
