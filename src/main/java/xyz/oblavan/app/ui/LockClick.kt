/*
 * Click callback that sets both locked and lockHint to true; it never clears either of them.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableState

internal class LockClick(
    private val locked: MutableState<Boolean>,
    private val lockHint: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        locked.value = true
        lockHint.value = true
    }
}
