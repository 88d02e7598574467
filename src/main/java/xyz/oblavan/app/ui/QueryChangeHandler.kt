/*
 * Forwards each edited query text to setQuery with the held query state.
 */
package xyz.oblavan.app.ui

internal class QueryChangeHandler(
    private val queryState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        queryState.value = value
    }
}
