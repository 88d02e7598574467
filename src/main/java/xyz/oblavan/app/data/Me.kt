/*
 * Holds the signed-in user's profile, role and feature flags.
 */
package xyz.oblavan.app.data

data class Me(val username: String, val email: String, val role: String, val approved: Boolean, val watchParty: Boolean = false)
