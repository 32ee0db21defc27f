/*
 * Backs one student's voice-line screen. It loads the package's voice configuration into a single
 * StateFlow of UI state, plays lines through one MediaPlayer, and exports or deletes the package's
 * audio files. Every MediaPlayer create, prepare, start and release is posted to one dedicated
 * HandlerThread, so the player field is touched from that thread alone, while state updates come
 * from the main and IO dispatchers. Manual clicks and auto-play share playbackSessionId: each new
 * playback or stop increments it, and player callbacks compare their captured id with the current
 * one to ignore stale events. autoPlayRunId and autoPlayJob mark the current sequential auto-play
 * run, which a manual click or a second auto-play call ends.
 */
package com.selbevex.bavoice.ui.student

import android.app.Application
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.model.VoiceConfigDocument
import com.selbevex.bavoice.data.model.VoiceLineDto
import com.selbevex.bavoice.data.model.VoiceSpecialConfigDocument
import com.selbevex.bavoice.util.MediaPlayerFactory
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Built through Factory with the academy and student codes that select the package. Construction
 * immediately starts load().
 */
class StudentVoiceViewModel(
  application: Application,
  internal val academyCode: String,
  internal val studentCode: String,
) : AndroidViewModel(application) {

  /**
   * Decides what togglePlay does when the clicked line is the one already playing: STOP ends
   * playback and returns, while RESTART stops it and then starts the same line again from the
   * beginning.
   */
  enum class SameClickBehavior {
    STOP,
    RESTART,
  }

  internal val repository = StudentPackageRepository(application)
  /**
   * Resolved on first use and then fixed for the model's lifetime. deleteDownloadedResources wraps
   * its first access in runCatching.
   */
  internal val packageRoot by lazy {
    repository.localPackageDirectory(academyCode, studentCode)
  }

  internal val _state = MutableStateFlow(StudentVoiceUiState())
  val state: StateFlow<StudentVoiceUiState> = _state.asStateFlow()

  /**
   * Read or written only inside blocks run on playerHandler. Each setup releases the previous
   * instance first, so at most one player is held.
   */
  private var mediaPlayer: MediaPlayer? = null
  /** 播放会话号：播放器回调与之比对，忽略已过期会话的回调 */
  internal val playbackSessionId = AtomicInteger(0)
  /**
   * Incremented by cancelAutoPlayOnly and by each autoPlayAll start; the value handed to
   * runAutoPlay identifies that run.
   */
  internal val autoPlayRunId = AtomicInteger(0)

  /**
   * 专用播放线程：所有 MediaPlayer 相关操作（create/release/prepareAsync/start）都在该线程的 Handler 上执行。
   */
  private val playerThread by lazy { HandlerThread("VoicePlayer").apply { start() } }
  /**
   * Bound to the thread's looper, so posted blocks run one at a time in post order; a stop's
   * release therefore runs before a later start's setup.
   */
  private val playerHandler by lazy { Handler(playerThread.looper) }

  internal var autoPlayJob: Job? = null

  init {
    load()
  }

  /**
   * Callers do not wait for the block, which is why they change state synchronously before
   * posting.
   */
  private fun postToPlayer(block: () -> Unit) {
    // 播放线程已退出时不再投递
    if (!playerThread.isAlive) return
    playerHandler.post { block() }
  }

  /**
   * Only invalidates and cancels auto-play. Unlike stopAutoPlay, it leaves the current player and
   * playingLineKey alone, because togglePlay decides for itself whether to stop.
   */
  private fun cancelAutoPlayOnly() {
    autoPlayRunId.incrementAndGet()
    autoPlayJob?.cancel()
    autoPlayJob = null
  }

  /**
   * 加载包数据：存在 datafrom.json（特殊配置）时加载特殊配置，否则加载 data.json
   */
  fun load() {
    viewModelScope.launch {
      // Assigning a fresh state instead of copying clears any previous config, playing key and
      // dialog message while loading.
      _state.value = StudentVoiceUiState(isLoading = true, errorMessage = null)

      // 检查是否存在 datafrom.json（特殊配置）
      val hasSpecialConfig = repository.hasSpecialVoiceConfig(academyCode, studentCode)

      // The special config wins when present. On success config is set to null, so collectAllLines
      // and openAttributionLink see only specialConfig.
      if (hasSpecialConfig) {
        repository.loadVoiceSpecialConfig(academyCode, studentCode)
          .onSuccess { special ->
            _state.update {
              it.copy(
                isLoading = false,
                config = null,
                specialConfig = special,
                errorMessage = null,
              )
            }
            // Launched only after the special config is in state, on IO so it does not block the
            // main thread.
            viewModelScope.launch(Dispatchers.IO) { SpecialBackgroundOptimizer(this@StudentVoiceViewModel).run() }
            // 在 IO 线程预加载所有音频文件（不阻塞 UI）
            viewModelScope.launch(Dispatchers.IO) {
              // Reads state after the update above, so current.specialConfig is the document just
              // loaded. The exists() results are discarded; only the file lookups are performed.
              val current = _state.value
              collectAllLines(current.config, current.specialConfig).forEach { line ->
                repository.resolveAudioFile(packageRoot, line.file).exists()
              }
            }
          }
          .onFailure { err ->
            val friendly = when (err.message) {
              "missing_datafrom_json" -> "未找到 datafrom.json"
              else -> err.message ?: "加载失败"
            }
            // Known repository error messages are mapped to display text; any other message is
            // shown as is, with a fallback when it is null.
            _state.update {
              it.copy(
                isLoading = false,
                config = null,
                specialConfig = null,
                errorMessage = friendly,
              )
            }
          }
      } else {
        // 没有特殊配置，加载 data.json
        repository.loadVoiceConfig(academyCode, studentCode)
          .onSuccess { cfg ->
            _state.update {
              it.copy(
                isLoading = false,
                config = cfg,
                specialConfig = null,
                errorMessage = null,
              )
            }
          }
          .onFailure { err ->
            val friendly = when (err.message) {
              "missing_data_json" -> "未找到 data.json"
              else -> err.message ?: "加载失败"
            }
            _state.update {
              it.copy(
                isLoading = false,
                config = null,
                specialConfig = null,
                errorMessage = friendly,
              )
            }
          }
      }
    }
  }

  /**
   * 点击音频：toggle 切换播放状态
   */
  fun togglePlay(line: VoiceLineDto, sameClickBehavior: SameClickBehavior = SameClickBehavior.STOP) {
    // 用户手动点击：取消本轮自动顺播
    cancelAutoPlayOnly()
    // Example: file " a/b.ogg " gives "f:a/b.ogg"; a blank file with id 7 gives "id:7:t:" plus the
    // text's hash. Comparing keys means two DTOs with the same file count as the same line.
    val lineKey = playKeyForLine(line)
    val playingLineKey = _state.value.playingLineKey
    if (playingLineKey == lineKey) {
      when (sameClickBehavior) {
        SameClickBehavior.STOP -> {
          stopPlayback()
          return
        }
        SameClickBehavior.RESTART -> {
          stopPlayback()
        }
      }
    } else if (playingLineKey != null) {
      // A different line is stopped first, so its stale callbacks are cut off by the session bump
      // before the new line starts.
      stopPlayback()
    }

    // File resolution runs on IO. startPlaybackAsync is then called from this IO thread and
    // updates state through the atomic update.
    viewModelScope.launch(Dispatchers.IO) {
      val audio = repository.resolveAudioFile(packageRoot, line.file)
      Log.d(
        TAG,
        "togglePlay key=$lineKey id=${line.id} file=${line.file} abs=${audio.absolutePath} exists=${audio.isFile}",
      )
      if (audio.isFile) {
        // 异步开始播放，不在主线程执行
        startPlaybackAsync(audio, lineKey)
      } else {
        // A missing file only sets errorMessage. playingLineKey was already cleared if something
        // else was playing, and it is never set for this line.
        withContext(Dispatchers.Main) {
          _state.update { it.copy(errorMessage = "音频文件不存在：${line.file}") }
        }
      }
    }
  }

  /**
   * The session id is bumped first, so any callback already queued on the player thread sees a
   * mismatch and returns. The key is cleared at once for the UI, and the release is queued behind
   * any pending player work.
   */
  private fun stopPlayback() {
    playbackSessionId.incrementAndGet()
    _state.update { it.copy(playingLineKey = null) }
    postToPlayer { releasePlayerInternal() }
  }

  companion object {
    private const val TAG = "StudentVoice"

    /**
     * Lives in the companion so it can be called without a view model instance.
     */
    fun playKeyForLine(line: VoiceLineDto): String {
      val f = line.file.trim()
      return if (f.isNotEmpty()) {
        "f:$f"
      } else {
        "id:${line.id}:t:${line.text.hashCode()}"
      }
    }
  }

  /**
   * Works as a toggle: a call while the job is active stops it instead of restarting. An empty
   * list is ignored without stopping anything.
   */
  fun autoPlayAll(lines: List<VoiceLineDto>) {
    if (lines.isEmpty()) return
    if (autoPlayJob?.isActive == true) {
      stopAutoPlay()
      return
    }

    // Manual playback is stopped and the run id bumped before launch, so an earlier run whose job
    // has not yet finished holds an outdated id.
    stopPlayback()
    val runId = autoPlayRunId.incrementAndGet()
    autoPlayJob = viewModelScope.launch {
      // 逐句顺序播放；runId 变化即视为本轮已结束
      runAutoPlay(this@StudentVoiceViewModel, lines, runId)
    }
  }

  /**
   * Cancels the job without bumping autoPlayRunId. If the job is suspended in playOnce, that
   * call's cancellation handler also bumps the session and releases the player, and stopPlayback
   * here also covers manual playback.
   */
  fun stopAutoPlay() {
    autoPlayJob?.cancel()
    autoPlayJob = null
    stopPlayback()
  }

  /**
   * Suspends until the line's playback ends or fails and returns a Boolean. The listeners share
   * the resumed flag and cont with the catch path, so the coroutine is resumed at most once
   * whichever event comes first.
   */
  internal suspend fun playOnce(audio: File, lineKey: String): Boolean = suspendCancellableCoroutine { cont ->
    val resumed = AtomicBoolean(false)

    // compareAndSet lets only the first caller through. The isActive check skips a continuation
    // that was already cancelled.
    fun resumeOnce(value: Boolean) {
      if (resumed.compareAndSet(false, true) && cont.isActive) {
        cont.resume(value, onCancellation = { _: Throwable -> })
      }
    }

    // Runs when the awaiting coroutine is cancelled, for example by autoPlayJob.cancel().
    cont.invokeOnCancellation {
      // 取消播放：让状态机与播放器都尽快停止
      playbackSessionId.incrementAndGet()
      _state.update { it.copy(playingLineKey = null) }
      postToPlayer { releasePlayerInternal() }
    }

    // Taken before posting, so callbacks from any earlier player see a mismatch as soon as this
    // session begins.
    val playId = playbackSessionId.incrementAndGet()
    postToPlayer {
      try {
        releasePlayerInternal()
        // Assigned before its setup, so a setup that throws leaves it for the catch to release.
        createMediaPlayer().also { mediaPlayer = it }.apply {
          // 明确使用媒体音量
          setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build(),
          )
          setDataSource(audio.absolutePath)
          // Each listener receives the session id captured above, the shared resumed flag and the
          // continuation.
          setOnPreparedListener(AutoPlaybackPreparedListener(this@StudentVoiceViewModel, playId, lineKey, resumed, cont))
          setOnCompletionListener(AutoPlaybackCompletionListener(this@StudentVoiceViewModel, playId, resumed, cont))
          setOnErrorListener(AutoPlaybackErrorListener(this@StudentVoiceViewModel, playId, audio, resumed, cont))
          prepareAsync()
        }
      } catch (e: Exception) {
        // Covers failures such as setDataSource rejecting the file. It resumes with false instead
        // of leaving the coroutine suspended.
        Log.e(TAG, "auto playOnce failed", e)
        releasePlayerInternal()
        _state.update { it.copy(errorMessage = e.message ?: "无法播放音频", playingLineKey = null) }
        resumeOnce(false)
      }
    }
  }

  /**
   * 开始异步播放，不在主线程执行
   * 音频解码和 IO 操作全在播放线程中运行
   */
  private fun startPlaybackAsync(audio: File, lineKey: String) {
    // Unlike playOnce, playingLineKey is set before any player work, so the UI reflects the click
    // at once. Failure paths below clear it again.
    val currentPlayId = playbackSessionId.incrementAndGet()
    _state.update { it.copy(errorMessage = null, playingLineKey = lineKey) }

    postToPlayer {
      try {
        releasePlayerInternal()
        // Assigned before its setup, so a setup that throws leaves it for the catch to release.
        createMediaPlayer().also { mediaPlayer = it }.apply {
          setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build(),
          )
          setDataSource(audio.absolutePath)
          // Each listener returns early when the session has moved on. Example: this session is 5,
          // the user clicks another line before onPrepared, and stop bumps the id to 6; onPrepared
          // sees 6 ≠ 5 and never starts.
          setOnPreparedListener {
            if (playbackSessionId.get() != currentPlayId) return@setOnPreparedListener
            try {
              start()
              Log.d(TAG, "playback started lineKey=$lineKey")
            } catch (e: Exception) {
              Log.e(TAG, "startPlaybackAsync start failed", e)
              _state.update { it.copy(errorMessage = e.message ?: "无法播放音频", playingLineKey = null) }
              releasePlayerInternal()
            }
          }
          setOnCompletionListener {
            if (playbackSessionId.get() != currentPlayId) return@setOnCompletionListener
            // Completion clears the key and frees the player; the next click creates a new one.
            _state.update { it.copy(playingLineKey = null) }
            releasePlayerInternal()
          }
          // Returning true marks the error as handled, so MediaPlayer does not also call the
          // completion listener. Stale sessions return true as well.
          setOnErrorListener { _, what, extra ->
            if (playbackSessionId.get() != currentPlayId) return@setOnErrorListener true
            Log.e(TAG, "MediaPlayer error what=$what extra=$extra path=${audio.absolutePath}")
            _state.update { it.copy(errorMessage = "无法播放音频", playingLineKey = null) }
            releasePlayerInternal()
            true
          }
          prepareAsync()
        }
      } catch (e: Exception) {
        Log.e(TAG, "startPlaybackAsync failed", e)
        releasePlayerInternal()
        _state.update { it.copy(errorMessage = e.message ?: "无法播放音频", playingLineKey = null) }
      }
    }
  }

  private fun createMediaPlayer(): MediaPlayer {
    return MediaPlayerFactory.createForVoicePlayback(getApplication())
  }

  /**
   * Must run on the player thread. Safe to call repeatedly: with no player it only reassigns null.
   */
  internal fun releasePlayerInternal() {
    mediaPlayer?.release()
    mediaPlayer = null
  }

  fun openAttributionLink() {
    val s = _state.value
    // The special config's link is preferred over the plain config's; with neither, nothing
    // happens.
    val url = s.specialConfig?.link ?: s.config?.link ?: return
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
      // NEW_TASK is needed because the activity is started from the application context.
      // runCatching drops failures such as no app handling the URL.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    runCatching { getApplication<Application>().startActivity(intent) }
  }

  fun exportResourcesToExternalRoot(studentDisplayName: String) {
    viewModelScope.launch(Dispatchers.IO) {
      val initial = _state.value

      val lines = collectAllLines(initial.config, initial.specialConfig)
      if (lines.isEmpty()) {
        withContext(Dispatchers.Main) {
          _state.update { it.copy(dialogMessage = "没有可导出的台词音频") }
        }
        return@launch
      }

      // Example: display name "  " falls back to studentCode; "a/b" becomes the folder "a_b".
      val safeName = studentDisplayName.trim().ifBlank { studentCode }
      val baseName = sanitizePathSegment(safeName).ifBlank { studentCode }

      // Shared by every line in this run, so two lines with the same text export as "Hi.ogg" and
      // "Hi (2).ogg". Only names from this run are tracked.
      val usedNames = mutableSetOf<String>()
      var succeeded = 0

      for (line in lines) {
        val srcFile = repository.resolveAudioFile(packageRoot, line.file)
        // A missing source is skipped yet still counts in lines.size, so the message reports a
        // partial result.
        if (!srcFile.isFile) continue

        val outName = buildExportFileName(line.text, line.file)
        val outFile = dedupeName(outName, usedNames)
        // The extension always exists, because buildExportFileName falls back to ".dat".
        val mime = audioMimeTypeForExtension(outFile.substringAfterLast('.', missingDelimiterValue = ""))

        // A failure in one file does not stop the loop; succeeded grows only after a full copy.
        runCatching {
          val dest = AppStoragePaths.createNewAudioFile(
            getApplication(),
            AppStoragePaths.SUBDIR_EXPORTED_RESOURCES,
            baseName,
            outFile,
            mime,
          )
          dest.parentFile?.mkdirs()
          srcFile.inputStream().use { input ->
            dest.outputStream().use { output ->
              input.copyTo(output)
            }
          }
          succeeded += 1
        }
      }

      withContext(Dispatchers.Main) {
        // Success is all-or-partial, judged against every collected line, including lines whose
        // source was missing.
        val msg = if (succeeded == lines.size) {
          "已导出 $succeeded 个音频到 外部存储/DCIM/BAvoice/${AppStoragePaths.ROOT_DIR_NAME}/$baseName/"
        } else {
          "已导出 $succeeded/${lines.size} 个音频到 外部存储/DCIM/BAvoice/${AppStoragePaths.ROOT_DIR_NAME}/$baseName/（部分失败）"
        }
        _state.update { it.copy(dialogMessage = msg) }
      }
    }
  }

  /**
   * Clears the one-shot dialog message once the UI has shown it.
   */
  fun clearDialogMessage() {
    _state.update { it.copy(dialogMessage = null) }
  }

  /**
   * Resets the one-shot navigation flag set after a successful delete.
   */
  fun consumeNavigateBack() {
    _state.update { it.copy(navigateBack = false) }
  }

  fun deleteDownloadedResources() {
    viewModelScope.launch(Dispatchers.IO) {
      // 1) 停止本次学生实体的资源播放（连同自动播放）
      stopAutoPlay()

      // 2) 删除本次学生实体下载的 assets（IO 线程执行）
      val rootDir = runCatching { packageRoot }.getOrNull() ?: run {
        // Reached when resolving the package directory throws.
        withContext(Dispatchers.Main) {
          _state.update { it.copy(dialogMessage = "无法定位包目录，删除失败") }
        }
        return@launch
      }

      // A missing directory counts as deleted. A false result from deleteRecursively, or an
      // exception, is reported as failure.
      val deleted = runCatching {
        if (rootDir.exists()) rootDir.deleteRecursively() else true
      }.getOrDefault(false)

      withContext(Dispatchers.Main) {
        if (deleted) {
          _state.update {
            it.copy(
              config = null,
              specialConfig = null,
              playingLineKey = null,
              dialogMessage = "已删除本地资源",
              navigateBack = true,
            )
          }
        } else {
          _state.update { it.copy(dialogMessage = "删除失败：无法保证磁盘上的文件已完全删除") }
        }
      }
    }
  }

  /**
   * Special groups are flattened in order, with null groups or lines treated as empty. The special
   * config replaces the plain one rather than merging with it, and lines with a blank file are
   * dropped.
   */
  internal fun collectAllLines(config: VoiceConfigDocument?, specialConfig: VoiceSpecialConfigDocument?): List<VoiceLineDto> {
    // 优先使用特殊配置
    if (specialConfig != null) {
      return specialConfig.groups.orEmpty()
        .flatMap { it.lines.orEmpty() }
        .filter { it.file.isNotBlank() }
    }
    // 回退到普通配置
    return config?.lines.orEmpty().filter { it.file.isNotBlank() }
  }

  /**
   * Example: text "Hi: there?" with file "v/01.OGG" becomes "Hi_ there_.ogg". Blank text uses
   * "台词", and take(60) caps the base length.
   */
  internal fun buildExportFileName(lineText: String, originalFileName: String): String {
    val rawBase = sanitizePathSegment(lineText).ifBlank { "台词" }
    val base = rawBase.take(60)
    val ext = extractExtension(originalFileName)
    return base + ext
  }

  /**
   * Only '/' separates folders. Example: "voice/Line.Mp3" gives ".mp3", while "noext", ".hidden"
   * and "a." give ".dat". Characters outside a–z, 0–9 and '.' are removed, and the result must be
   * 2 to 10 characters including the dot.
   */
  private fun extractExtension(originalFileName: String): String {
    val trimmed = originalFileName.trim()
    val name = trimmed.substringAfterLast('/', missingDelimiterValue = trimmed)
    val dot = name.lastIndexOf('.')
    if (dot > 0 && dot != name.length - 1) {
      val ext = name.substring(dot)
        .lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9.]"), "")
      if (ext.startsWith('.') && ext.length in 2..10) return ext
    }
    return ".dat"
  }

  /**
   * Replaces reserved and control characters with '_', collapses whitespace runs and underscore
   * runs, and strips surrounding dots. Example: "  ..a//b.. " becomes "a_b".
   */
  private fun sanitizePathSegment(raw: String): String {
    return raw.trim()
      .replace(Regex("[\\\\/:*?\"<>|]"), "_")
      .replace(Regex("[\u0000-\u001F]"), "_")
      .replace(Regex("\\s+"), " ")
      .replace(Regex("_+"), "_")
      .trim()
      .trim('.')
      .trim()
  }

  /**
   * Mutates used. Example: with "Hi.ogg" taken, this returns "Hi (2).ogg", then "Hi (3).ogg"; a
   * name without an extension gives "Hi (2)".
   */
  internal fun dedupeName(name: String, used: MutableSet<String>): String {
    if (used.add(name)) return name
    val dot = name.lastIndexOf('.')
    val base = if (dot > 0) name.substring(0, dot) else name
    val ext = if (dot > 0) name.substring(dot) else ""
    var n = 2
    while (true) {
      val candidate = "$base ($n)$ext"
      if (used.add(candidate)) return candidate
      n += 1
    }
  }

  override fun onCleared() {
    // The release is posted before quitSafely, which still delivers messages already due, so the
    // player is released before the thread ends.
    postToPlayer { releasePlayerInternal() }
    runCatching {
      if (playerThread.isAlive) playerThread.quitSafely()
    }
    super.onCleared()
  }

  /**
   * Ignores modelClass and always builds a StudentVoiceViewModel, hence the unchecked cast.
   */
  class Factory(
    private val application: Application,
    private val academyCode: String,
    private val studentCode: String,
  ) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return StudentVoiceViewModel(application, academyCode, studentCode) as T
    }
  }
}
