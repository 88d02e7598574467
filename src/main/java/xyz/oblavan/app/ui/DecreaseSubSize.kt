/*
 * Moves the subtitle size one step down in sizes, clamped at index 0, and saves it to preferences.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableFloatState
import xyz.oblavan.app.Svc

internal class DecreaseSubSize(private val sizes: List<Float>, private val si: Int, private val subSize: MutableFloatState) : () -> Unit {
    override fun invoke() { subSize.floatValue = sizes[(si - 1).coerceAtLeast(0)]; Svc.prefs.subSize = subSize.floatValue }
}
