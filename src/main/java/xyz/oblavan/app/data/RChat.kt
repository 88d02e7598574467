/*
 * Immutable chat entry with sender id, name, host and system flags, and its text.
 */
package xyz.oblavan.app.data

data class RChat(
    val id: String, val system: Boolean, val name: String, val host: Boolean, val text: String
)
