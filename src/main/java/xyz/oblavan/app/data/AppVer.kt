/*
 * Version record holding a version string, a mandatory flag and a Long size.
 */
package xyz.oblavan.app.data

data class AppVer(val version: String, val mandatory: Boolean, val size: Long)
