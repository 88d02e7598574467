/*
 * Ignores its argument and returns null for every item.
 */
package xyz.oblavan.app.ui

// Etiket düğmelerinin varsayılan contentType'ı: yok.
internal object SearchTagNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
