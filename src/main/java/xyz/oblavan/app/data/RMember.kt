/*
 * Immutable member value holding id, name, avatar string, a host flag and the muted and co-host
 * flags that the server sends.
 */
package xyz.oblavan.app.data

data class RMember(
    val id: String, val name: String, val avatar: String, val host: Boolean,
    val muted: Boolean = false, val cohost: Boolean = false
)
