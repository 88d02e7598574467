/*
 * Slider callback that applies a new brightness value through setBrightness, then increments bump
 * so anything watching that counter sees the interaction.
 */
package xyz.oblavan.app.ui

import android.app.Activity
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class BrightnessChanged(
    private val activity: Activity,
    private val bright: MutableFloatState,
    private val bump: MutableIntState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        setBrightness(activity, bright, value)
        bump.intValue = bump.intValue + 1
    }
}
