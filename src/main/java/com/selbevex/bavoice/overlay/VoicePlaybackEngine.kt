/*
 * Plays one voice audio file at a time for the overlay, and exposes the playing line's key and the
 * last error as StateFlows. togglePlay resolves the file on the caller's thread, then
 * startPlayback posts all MediaPlayer work to a dedicated HandlerThread. A session counter tags
 * each playback. stop and each new start bump it, so listeners from an older player see a
 * different id and do nothing. release stops playback and quits the thread, after which
 * postToPlayer drops all work.
 */
package com.selbevex.bavoice.overlay

import android.app.Application
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.model.VoiceLineDto
import com.selbevex.bavoice.util.MediaPlayerFactory
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 供悬浮窗独立控制播放内容与停止。 */
internal class VoicePlaybackEngine(application: Application) {
    private val app = application
    private val repository = StudentPackageRepository(application)
    // 每次开始或停止都会递增，旧会话的播放器回调据此被忽略
    private val playbackSessionId = AtomicInteger(0)
    /**
     * Lazy, so the thread is created and started on first use. release() also triggers that first
     * use through stop().
     */
    private val playerThread: HandlerThread by lazy {
        HandlerThread("FloatingVoicePlayer").apply { start() }
    }
    private val playerHandler: Handler by lazy { Handler(playerThread.looper) }
    /**
     * Created, set and released inside blocks posted to the player thread.
     */
    private var mediaPlayer: MediaPlayer? = null

    private val _playingLineKey = MutableStateFlow<String?>(null)
    val playingLineKey: StateFlow<String?> = _playingLineKey.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun playKeyForLine(line: VoiceLineDto): String = Companion.playKeyForLine(line)

    fun togglePlay(packageRoot: File, line: VoiceLineDto) {
        val key = playKeyForLine(line)
        // Toggling the line that is playing stops it instead of restarting it.
        if (_playingLineKey.value == key) {
            stop()
            return
        }
        val file = repository.resolveAudioFile(packageRoot, line.file)
        if (!file.isFile) {
            _error.value = "音频不存在：${line.file}"
            _playingLineKey.value = null
            return
        }
        _error.value = null
        startPlayback(file, key)
    }

    fun stop() {
        playbackSessionId.incrementAndGet()
        _playingLineKey.value = null
        postToPlayer { releasePlayerInternal() }
    }

    fun release() {
        stop()
        runCatching {
            if (playerThread.isAlive) playerThread.quitSafely()
        }
    }

    private fun startPlayback(audio: File, lineKey: String) {
        // Example: the counter goes from 3 to 4, so a completion callback from the session-3
        // player reads 4, does not match 3, and is ignored.
        val sessionId = playbackSessionId.incrementAndGet()
        _playingLineKey.value = lineKey
        postToPlayer {
            try {
                // Any previous player is released before a new one is made, so at most one is
                // held.
                releasePlayerInternal()
                val player = createMediaPlayer()
                mediaPlayer = player
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                player.setDataSource(audio.absolutePath)
                player.setOnPreparedListener { p ->
                    if (playbackSessionId.get() != sessionId) return@setOnPreparedListener
                    runCatching { p.start() }
                }
                player.setOnCompletionListener {
                    if (playbackSessionId.get() == sessionId) {
                        _playingLineKey.value = null
                        releasePlayerInternal()
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                player.setOnErrorListener { _, _, _ ->
                    if (playbackSessionId.get() == sessionId) {
                        _error.value = "无法播放音频"
                        _playingLineKey.value = null
                        releasePlayerInternal()
                    }
                    true
                }
                player.prepareAsync()
            } catch (e: Exception) {
                // This catches failures from creating the player, setDataSource and prepareAsync,
                // and falls back to the generic message.
                _error.value = e.message ?: "无法播放音频"
                _playingLineKey.value = null
                releasePlayerInternal()
            }
        }
    }

    private fun createMediaPlayer(): MediaPlayer = MediaPlayerFactory.createForVoicePlayback(app)

    private fun postToPlayer(block: () -> Unit) {
        // After quitSafely the thread is dead and new posts are dropped. Messages already queued,
        // such as stop's release block, still run first.
        if (!playerThread.isAlive) return
        playerHandler.post { block() }
    }

    private fun releasePlayerInternal() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    companion object {
        /**
         * Keys prefer the trimmed file path, so " a.ogg " gives "f:a.ogg". A blank path gives
         * "id:", then the id, then ":t:" and the text's hashCode.
         */
        fun playKeyForLine(line: VoiceLineDto): String {
            val file = line.file.trim()
            if (file.isNotEmpty()) return "f:$file"
            return "id:${line.id}:t:${line.text.hashCode()}"
        }
    }
}
