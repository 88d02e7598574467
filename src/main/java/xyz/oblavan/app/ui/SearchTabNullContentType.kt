/*
 * Whatever item it receives, including null, the result is always null.
 */
package xyz.oblavan.app.ui

// Default content type of a grid item: none.
internal object SearchTabNullContentType : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
