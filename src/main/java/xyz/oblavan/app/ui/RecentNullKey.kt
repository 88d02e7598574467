/*
 * Returns null for every recent item, whatever its value.
 */
package xyz.oblavan.app.ui

internal object RecentNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
