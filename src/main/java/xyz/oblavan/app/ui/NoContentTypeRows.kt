/*
 * Ignores its argument and always returns null as the content type.
 */
package xyz.oblavan.app.ui

/** Returns null — no content type for these items. */
object NoContentTypeRows : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
