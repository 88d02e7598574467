/*
 * Immutable notification record holding its kind, text, link, image, timestamp and read flag.
 */
package xyz.oblavan.app.data

data class Notif(
    val id: Int, val kind: String, val title: String, val body: String,
    val link: String, val image: String, val at: Long, val read: Boolean
)
