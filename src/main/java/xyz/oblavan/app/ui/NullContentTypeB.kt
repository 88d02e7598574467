/*
 * Content-type function that returns null for any input, as NullContentType does.
 */
package xyz.oblavan.app.ui

object NullContentTypeB : (Any?) -> Any? {
    override fun invoke(o: Any?) = null
}
