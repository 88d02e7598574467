/*
 * Maps a list position to the key of the item at that position.
 */
package xyz.oblavan.app.ui

internal class TagKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    /**
     * A null or non-numeric argument throws; 2.7 truncates to index 2.
     */
    override fun invoke(item: Any?): Any? = invoke((item as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
