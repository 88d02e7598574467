/*
 * Immutable member value holding id, name, avatar string and a host flag.
 */
package xyz.oblavan.app.data

data class RMember(
    val id: String, val name: String, val avatar: String, val host: Boolean
)
