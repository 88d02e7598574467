/*
 * Immutable source record whose audioUrl defaults to empty and whose three Double markers default
 * to null.
 */
package xyz.oblavan.app.data

data class Source(
    val id: Int,
    val label: String,
    val url: String,
    val kind: String,
    val audioUrl: String = "",
    val introStart: Double? = null,
    val introEnd: Double? = null,
    val creditsStart: Double? = null,
)
