/*
 * Content-type function that ignores its argument and always returns null.
 */
package xyz.oblavan.app.ui

/** Returns null — no content type for these items. */
object NoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
