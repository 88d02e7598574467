/*
 * One recommendation shelf from Recommend.homeRows: its title and titles, the tag it was built
 * from (if any), its family and whether it comes from the viewer's own history.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

data class RecRowOut(val title: String, val items: List<Title>, val tag: String?, val family: String, val personal: Boolean)
