/*
 * Callback that, when invoked, passes the captured title's id to onOpen.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

internal class HeroPagerOpenAction(
    private val onOpen: (Int) -> Unit,
    private val cur: Title
) : Function0<Unit> {
    override fun invoke(): Unit =
        onOpen(cur.id)
}
