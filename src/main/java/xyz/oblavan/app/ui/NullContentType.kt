/*
 * Content-type function that returns null for every input, giving all items one type.
 */
package xyz.oblavan.app.ui

object NullContentType : (Any?) -> Any? {
    override fun invoke(o: Any?) = null
}
