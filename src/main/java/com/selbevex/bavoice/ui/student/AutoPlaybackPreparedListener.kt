/*
 * Starts auto playback once the player is prepared, if the session still matches, and marks
 * lineKey as playing. Success does not resume the coroutine; only a failed start does, with false,
 * after showing the exception message or a fixed fallback and releasing the player.
 */
package com.selbevex.bavoice.ui.student

import android.media.MediaPlayer
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.update

internal class AutoPlaybackPreparedListener(
    private val viewModel: StudentVoiceViewModel,
    private val session: Int,
    private val lineKey: String,
    private val resumed: AtomicBoolean,
    private val cont: CancellableContinuation<Boolean>,
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        if (viewModel.playbackSessionId.get() != session) return
        try {
            player.start()
            viewModel._state.update { it.copy(errorMessage = null, playingLineKey = lineKey) }
            Log.d("StudentVoice", "auto playback started lineKey=$lineKey")
        } catch (e: Exception) {
            Log.e("StudentVoice", "auto start failed after prepared", e)
            viewModel._state.update { it.copy(errorMessage = e.message ?: "无法播放音频", playingLineKey = null) }
            viewModel.releasePlayerInternal()
            // compareAndSet on the shared flag lets only the first resumer win, and the isActive
            // check skips a continuation already cancelled or finished.
            run resumeOnce@ {
                if (!resumed.compareAndSet(false, true)) return@resumeOnce
                if (!cont.isActive) return@resumeOnce
                cont.resume(false, IgnoreCancellation)
            }
        }
    }
}
