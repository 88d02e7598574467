/*
 * Moves the subtitle size one step up in sizes, clamped at lastIndex, so si 4 with five sizes
 * stays at 4.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.MutableFloatState
import xyz.oblavan.app.Svc

internal class IncreaseSubSize(private val sizes: List<Float>, private val si: Int, private val subSize: MutableFloatState) : () -> Unit {
    override fun invoke() { subSize.floatValue = sizes[(si + 1).coerceAtMost(sizes.lastIndex)]; Svc.prefs.subSize = subSize.floatValue }
}
