/*
 * Holds the text and video link shown on the landing screen.
 */
package xyz.oblavan.app.data

data class Landing(
    val headline: String,
    val subline: String,
    val slogan: String,
    val videoUrl: String,
)
