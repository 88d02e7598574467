/*
 * Immutable record of four required fields; as a data class it compares by value and supports
 * copy.
 */
package xyz.oblavan.app.data

data class SubTrack(
    val id: Int,
    val label: String,
    val lang: String,
    val url: String,
)
