/*
 * Pairs a season number with its Episode list; equality compares both.
 */
package xyz.oblavan.app.data

data class Season(val number: Int, val episodes: List<Episode>)
