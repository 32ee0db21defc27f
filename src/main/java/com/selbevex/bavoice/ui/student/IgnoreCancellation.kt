/*
 * No-op cancellation handler that the playback listeners pass when resuming a continuation.
 */
package com.selbevex.bavoice.ui.student

/** 恢复续体时的取消回调，取消时无需额外处理。 */
internal object IgnoreCancellation : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {}
}
