/*
 * Ignores its argument and returns null for every item.
 */
package xyz.oblavan.app.ui

// contentType por defecto de los pills de género: ninguno.
internal object SearchTagNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
