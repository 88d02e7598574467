/*
 * Holds one profile's id, display name, avatar string and kid flag.
 */
package xyz.oblavan.app.data

data class Profile(val id: Int, val name: String, val avatar: String, val isKid: Boolean)
