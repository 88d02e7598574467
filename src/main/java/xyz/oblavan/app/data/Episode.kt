/*
 * Immutable record for one episode; credits start and cover are optional and have defaults.
 */
package xyz.oblavan.app.data

data class Episode(
    val id: Int,
    val number: Int,
    val title: String,
    val desc: String,
    val playable: Boolean,
    val introStart: Double?,
    val introEnd: Double?,
    val creditsStart: Double? = null,
    val cover: String = "",
)
