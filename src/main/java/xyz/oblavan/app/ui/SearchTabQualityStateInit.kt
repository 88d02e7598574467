/*
 * Each call creates a new observable Int state starting at 0.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object QualityStateInit : Function0<MutableIntState> {
    override operator fun invoke(): MutableIntState = mutableIntStateOf(0)
}
