/*
 * Undoes a lifecycle subscription when the owning effect leaves composition, by removing the given
 * observer from the owner's lifecycle.
 */
package xyz.oblavan.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Yaşam döngüsü gözlemciyi serbest bırakan DisposableEffect sonucu. */
class PlayerLifecycleDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(obs)
}
