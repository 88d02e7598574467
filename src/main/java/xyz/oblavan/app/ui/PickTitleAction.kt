/*
 * Click handler that, when invoked, writes its fixed title into the shared picked state, replacing
 * any earlier pick.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState
import xyz.oblavan.app.data.Title

internal class PickTitleAction(
    private val title: Title,
    private val picked: MutableState<Title?>,
) : Function0<Unit> {

    override fun invoke() {
        picked.value = title
    }
}
