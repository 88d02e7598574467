/*
 * Ignores its argument and returns null for every item, null included.
 */
package xyz.oblavan.app.ui

// Default content type of a grid item: none.
internal object NullContentType : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
