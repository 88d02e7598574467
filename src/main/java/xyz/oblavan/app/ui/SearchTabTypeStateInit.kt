/*
 * Every invocation returns a new observable Int state with initial value 0.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object TypeStateInit : Function0<MutableIntState> {
    override operator fun invoke(): MutableIntState = mutableIntStateOf(0)
}
