package xyz.oblavan.app.ui

object DownloadsTabNullKeyTwo : Function1<Any?, Nothing?> { override fun invoke(it: Any?): Nothing? = null }
