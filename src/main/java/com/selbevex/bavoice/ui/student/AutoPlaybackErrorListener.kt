/*
 * Handles a MediaPlayer error during auto playback for the current session: it logs the error
 * codes and file path, shows a fixed error message with no playing line, releases the player and
 * resumes the waiting coroutine with false.
 */
package com.selbevex.bavoice.ui.student

import android.media.MediaPlayer
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.update

internal class AutoPlaybackErrorListener(
    private val viewModel: StudentVoiceViewModel,
    private val session: Int,
    private val audio: File,
    private val resumed: AtomicBoolean,
    private val cont: CancellableContinuation<Boolean>,
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        // Returning true even for a stale session still marks the error handled.
        if (viewModel.playbackSessionId.get() != session) return true
        Log.e("StudentVoice", "MediaPlayer auto error what=$what extra=$extra path=${audio.absolutePath}")
        viewModel._state.update { it.copy(errorMessage = "无法播放音频", playingLineKey = null) }
        viewModel.releasePlayerInternal()
        run resumeOnce@ {
            if (!resumed.compareAndSet(false, true)) return@resumeOnce
            if (!cont.isActive) return@resumeOnce
            cont.resume(false, IgnoreCancellation)
        }
        // Returning true marks the error handled, so Android does not also call the completion
        // listener.
        return true
    }
}
