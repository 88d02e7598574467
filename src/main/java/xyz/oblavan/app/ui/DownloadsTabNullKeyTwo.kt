package xyz.oblavan.app.ui

object DownloadsTabNullKeyTwo : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
