/*
 * Closed set of update states; every state except None carries the version it concerns.
 */
package xyz.oblavan.app.update

sealed interface UpdateState {
    data object None : UpdateState
    data class Required(val version: String) : UpdateState
    /**
     * Carries progress as two Long counts, done and total, rather than as a fraction.
     */
    data class Downloading(val version: String, val done: Long, val total: Long) : UpdateState
    data class Installing(val version: String) : UpdateState
    data class Failed(val version: String, val message: String) : UpdateState
    data class NeedPermission(val version: String) : UpdateState
}
