/*
 * Pairs one title with its list of seasons.
 */
package xyz.oblavan.app.data

data class TitleDetail(
    val title: Title,
    val seasons: List<Season>,
)
