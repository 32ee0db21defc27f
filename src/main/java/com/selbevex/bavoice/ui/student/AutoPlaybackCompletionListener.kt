/*
 * Handles the natural end of an auto-played clip for the current session: it clears the error and
 * playing line, releases the player, then resumes the waiting coroutine with true.
 */
package com.selbevex.bavoice.ui.student

import android.media.MediaPlayer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.update

internal class AutoPlaybackCompletionListener(
    private val viewModel: StudentVoiceViewModel,
    private val session: Int,
    private val resumed: AtomicBoolean,
    private val cont: CancellableContinuation<Boolean>,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        // A different session id means newer playback replaced this one, so the stale callback
        // changes nothing.
        if (viewModel.playbackSessionId.get() != session) return
        viewModel._state.update { it.copy(errorMessage = null, playingLineKey = null) }
        viewModel.releasePlayerInternal()
        run resumeOnce@ {
            if (!resumed.compareAndSet(false, true)) return@resumeOnce
            if (!cont.isActive) return@resumeOnce
            cont.resume(true, IgnoreCancellation)
        }
    }
}
