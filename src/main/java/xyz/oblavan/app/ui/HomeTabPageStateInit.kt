/*
 * Each call creates a new mutable int state holding 0, so every caller gets its own independent
 * page counter.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/** `page` state default in HomeTab. */
internal object HomeTabPageStateInit : Function0<MutableIntState> {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(0)
    }
}
