/*
 * Slider callback that passes the new value to setVolume along with the audio manager and volume
 * state, then increments bump to signal the change.
 */
package xyz.oblavan.app.ui

import android.media.AudioManager
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal class VolumeChanged(
    private val audio: AudioManager,
    private val vol: MutableFloatState,
    private val bump: MutableIntState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        setVolume(audio, vol, value)
        bump.intValue = bump.intValue + 1
    }
}
