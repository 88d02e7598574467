/*
 * Immutable value of six strings; data-class equality compares every field.
 */
package xyz.oblavan.app.data

data class RInfo(
    val code: String, val title: String, val pid: String, val type: String,
    val control: String, val hostName: String
)
