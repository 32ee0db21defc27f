/*
 * Undoes the registrations made by a Compose DisposableEffect. When the effect leaves composition,
 * dispose detaches three Shizuku listeners and one lifecycle observer.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import rikka.shizuku.Shizuku

class QqVoiceSettingsDisposable(
    private val binderReceivedListener: Shizuku.OnBinderReceivedListener,
    private val binderDeadListener: Shizuku.OnBinderDeadListener,
    private val permissionListener: Shizuku.OnRequestPermissionResultListener,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Each removal must get the same listener instance that was registered, or the registered one
     * stays attached.
     */
    override fun dispose() {
        Shizuku.removeBinderReceivedListener(binderReceivedListener)
        Shizuku.removeBinderDeadListener(binderDeadListener)
        Shizuku.removeRequestPermissionResultListener(permissionListener)
        // Removing the observer stops lifecycle events from reaching it once the effect is gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
