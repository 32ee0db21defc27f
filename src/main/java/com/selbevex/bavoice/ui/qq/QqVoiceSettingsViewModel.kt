/*
 * Drives a QQ voice-replacement settings screen by keeping one immutable UI state in a StateFlow
 * that every action changes through copy. Preferences, the repository and the Shizuku helper
 * supply and store the access mode, the saved QQ number and the replace toggle. Slow repository
 * probes run on Dispatchers.IO inside viewModelScope, and their results are folded back into the
 * state as messages or errors. At startup the state is seeded, and then a recommendation may
 * switch modes through applyAccessMode. For direct access, that switch leads to
 * refreshDirectAccess, which can go on to autoDetectQqUin.
 */
package com.selbevex.bavoice.ui.qq

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.qq.QqVoiceAccessMode
import com.selbevex.bavoice.qq.QqVoiceAccessRecommender
import com.selbevex.bavoice.qq.QqVoicePaths
import com.selbevex.bavoice.qq.QqVoiceRepository
import com.selbevex.bavoice.shizuku.ShizukuHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class QqVoiceSettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = QqVoiceRepository(application)
    private val prefs = AppPreferences(application)

    /**
     * Every change goes through update, an atomic read-modify-write, so coroutines that finish at
     * the same time each keep the fields the others set.
     */
    private val _state = MutableStateFlow(QqVoiceSettingsUiState())
    val state: StateFlow<QqVoiceSettingsUiState> = _state.asStateFlow()

    init {
        // This runs first so accessMode holds the stored mode before detectRecommendedAccessMode
        // compares the recommendation against it.
        refreshAccessState()
        _state.update {
            it.copy(
                qqUinInput = repository.getSavedQqUin(),
                replaceEnabled = prefs.qqVoiceReplaceEnabled,
                directAccessNeedsAllFiles = repository.directAccessNeedsAllFiles(),
                qqInstalled = repository.isQqInstalledFast(),
            )
        }
        viewModelScope.launch {
            val installed = withContext(Dispatchers.IO) { repository.isQqInstalled() }
            _state.update { it.copy(qqInstalled = installed) }
        }
        // The stored flag is passed explicitly so the first detection does or does not switch mode
        // to match the persisted preference.
        val auto = prefs.qqVoiceAutoApplyAccessRecommendation
        _state.update { it.copy(autoApplyAccessRecommendation = auto) }
        detectRecommendedAccessMode(applyMode = auto)
    }

    fun refreshAccessState() {
        // The Shizuku state is read synchronously on the calling thread, unlike the IO-bound
        // checks in the other methods.
        val runtimeState = ShizukuHelper.runtimeState()
        _state.update {
            it.copy(
                accessMode = repository.getAccessMode(),
                shizukuState = runtimeState,
                directAccessNeedsAllFiles = repository.directAccessNeedsAllFiles(),
            )
        }
    }

    /**
     * This is the same as refreshAccessState, plus a fresh check on whether QQ is installed.
     */
    fun refreshShizukuState() {
        refreshAccessState()
        viewModelScope.launch {
            val installed = withContext(Dispatchers.IO) { repository.isQqInstalled() }
            _state.update { it.copy(qqInstalled = installed) }
        }
    }

    /** Re-checks whether QQ data is directly readable and whether all-files access is granted. */
    fun refreshDirectAccess(probeDetect: Boolean = false) {
        viewModelScope.launch {
            _state.update { it.copy(isBusy = true, error = null) }
            val qqDataReadable = withContext(Dispatchers.IO) {
                // A null result from requireDirectReadReady means nothing blocks reading QQ data.
                repository.requireDirectReadReady() == null
            }
            val allFilesGranted = withContext(Dispatchers.IO) {
                repository.hasDirectAccessAllFiles()
            }
            _state.update {
                // Example: data readable, all-files access required but not granted gives the
                // permission text in both error and message; readable with nothing missing gives
                // no error and the ready message.
                val error = when {
                    !qqDataReadable -> "找不到 QQ 数据，请确认 QQ 已登录"
                    it.directAccessNeedsAllFiles && !allFilesGranted -> "请先开启全部存储权限"
                    else -> null
                }
                val message = when {
                    !qqDataReadable -> null
                    !allFilesGranted && it.directAccessNeedsAllFiles -> "请先开启全部存储权限"
                    else -> "已就绪"
                }
                it.copy(
                    directAccessReady = qqDataReadable,
                    allFilesAccessGranted = allFilesGranted,
                    message = message,
                    error = error,
                    isBusy = false,
                )
            }
            // This reads the state just written, so it uses the current directAccessNeedsAllFiles
            // flag.
            val ready = qqDataReadable && (allFilesGranted || !_state.value.directAccessNeedsAllFiles)
            if (ready && probeDetect) {
                autoDetectQqUin()
            }
        }
    }

    fun setAccessMode(mode: QqVoiceAccessMode) {
        // Reselecting the current mode does nothing, so detected candidates are not cleared and no
        // message appears.
        if (mode == _state.value.accessMode) return
        applyAccessMode(mode)
        _state.update {
            it.copy(
                message = when (mode) {
                    QqVoiceAccessMode.Shizuku -> "已切换为 Shizuku"
                    QqVoiceAccessMode.Saf -> "已切换为直接访问"
                },
                error = null,
            )
        }
    }

    fun onQqUinChange(value: String) {
        // Only digits are kept, capped at 12, e.g. "12a34 567" becomes "1234567"; any edit also
        // clears the error.
        _state.update { it.copy(qqUinInput = value.filter(Char::isDigit).take(12), error = null) }
    }

    fun setReplaceEnabled(enabled: Boolean) {
        // Only enabling needs a valid QQ number; turning the toggle off is always allowed and
        // saved.
        if (enabled && !QqVoicePaths.looksLikeQqUin(_state.value.qqUinInput.trim())) {
            _state.update { it.copy(error = "请先填写有效的 QQ 号") }
            return
        }
        prefs.qqVoiceReplaceEnabled = enabled
        _state.update {
            it.copy(
                replaceEnabled = enabled,
                message = if (enabled) "已开启：请在悬浮窗台词页打开 QQ 替换模式" else "已关闭",
                error = null,
            )
        }
    }

    fun saveQqUin() {
        val uin = _state.value.qqUinInput.trim()
        if (!QqVoicePaths.looksLikeQqUin(uin)) {
            _state.update { it.copy(error = "请输入有效的 QQ 号（5–12 位数字）") }
            return
        }
        // Without data access, the number is stored only through setSavedQqUin, skipping
        // repository.saveQqUin, and the user is told to press save again once access works.
        if (!_state.value.dataAccessReady) {
            // Still allow persisting QQ UIN; warn about access.
            repository.setSavedQqUin(uin)
            val msg = when (_state.value.accessMode) {
                QqVoiceAccessMode.Shizuku -> "QQ 号已保存，Shizuku 就绪后再点保存"
                QqVoiceAccessMode.Saf -> "QQ 号已保存，开启存储权限后再点保存"
            }
            _state.update { it.copy(message = msg, error = null) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isBusy = true, message = null, error = null) }
            val saved = withContext(Dispatchers.IO) {
                // repository.saveQqUin already returns a Result, so a thrown exception is turned
                // into a failure too, giving a single Result to fold.
                runCatching { repository.saveQqUin(uin) }.getOrElse { Result.failure(it) }
            }
            _state.update { it.copy(isBusy = false) }
            saved.fold(
                onSuccess = { result ->
                    val msg = when (result) {
                        QqVoiceRepository.SaveQqUinResult.Saved -> "已保存 QQ 号"
                        QqVoiceRepository.SaveQqUinResult.PreparedThenSaved ->
                            "无法写入原目录，已备份为 $uin" + "Backup 并新建空目录"
                    }
                    _state.update { it.copy(message = msg, error = null) }
                },
                onFailure = { e ->
                    _state.update { it.copy(error = e.message ?: "保存失败") }
                },
            )
        }
    }

    fun autoDetectQqUin() {
        viewModelScope.launch {
            _state.update { it.copy(isBusy = true, message = null, error = null) }
            val result = withContext(Dispatchers.IO) {
                // Exceptions from detection become a failure, just as in saveQqUin.
                runCatching { repository.detectQqUins() }.getOrElse { Result.failure(it) }
            }
            _state.update { it.copy(isBusy = false) }
            result.fold(
                onSuccess = { uins ->
                    if (uins.isEmpty()) {
                        _state.update {
                            it.copy(
                                error = "未找到 QQ 号，请确认 QQ 已登录",
                                detectedUinCandidates = emptyList(),
                            )
                        }
                    } else {
                        // The first candidate is stored and filled in, and the full list stays
                        // available for selectDetectedUin.
                        val first = uins.first()
                        repository.setSavedQqUin(first)
                        _state.update {
                            it.copy(
                                directAccessReady = if (it.accessMode == QqVoiceAccessMode.Saf) true else it.directAccessReady,
                                qqUinInput = first,
                                detectedUinCandidates = uins,
                                message = if (uins.size == 1) "已自动填入 QQ 号" else "已填入第一个，可点选切换",
                                error = null,
                            )
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { it.copy(error = e.message) }
                },
            )
        }
    }

    fun selectDetectedUin(uin: String) {
        // Unlike saveQqUin, this stores the number without validation or repository.saveQqUin,
        // since it comes from the detected list.
        repository.setSavedQqUin(uin)
        _state.update { it.copy(qqUinInput = uin, message = "已切换 QQ 号", error = null) }
    }

    /**
     * The default reads the current input each call, so the path follows what the user has typed.
     */
    fun displayPttPath(uin: String = _state.value.qqUinInput): String =
        repository.displayPttDirectory(uin)

    fun setAutoApplyAccessRecommendation(enabled: Boolean) {
        // An unchanged value returns early, so detection is not rerun.
        if (enabled == _state.value.autoApplyAccessRecommendation) return
        prefs.qqVoiceAutoApplyAccessRecommendation = enabled
        _state.update { it.copy(autoApplyAccessRecommendation = enabled) }
        detectRecommendedAccessMode(applyMode = enabled)
    }

    /** Asks the recommender for an access mode and optionally switches to it. */
    fun detectRecommendedAccessMode(applyMode: Boolean = _state.value.autoApplyAccessRecommendation) {
        viewModelScope.launch {
            _state.update { it.copy(isBusy = true, error = null) }
            // The number is captured before the IO call, so later edits do not change the number
            // this recommendation uses.
            val uin = _state.value.qqUinInput
            val recommendation = withContext(Dispatchers.IO) {
                QqVoiceAccessRecommender.recommend(getApplication(), uin)
            }
            // Switching happens only when applying is enabled and the mode differs; otherwise the
            // current mode is refreshed, and under direct access the number is auto-detected only
            // when applyMode is true.
            if (applyMode && recommendation.mode != _state.value.accessMode) {
                applyAccessMode(recommendation.mode)
            } else {
                when (_state.value.accessMode) {
                    QqVoiceAccessMode.Saf -> refreshDirectAccess(probeDetect = applyMode)
                    QqVoiceAccessMode.Shizuku -> refreshAccessState()
                }
            }
            _state.update {
                it.copy(
                    isBusy = false,
                    recommendationSummary = recommendation.summary,
                    recommendationDetail = recommendation.detail,
                )
            }
        }
    }

    private fun applyAccessMode(mode: QqVoiceAccessMode) {
        repository.setAccessMode(mode)
        // Candidates always reset; leaving direct access also clears its readiness and permission
        // flags so stale values are not shown for Shizuku.
        _state.update {
            it.copy(
                accessMode = mode,
                detectedUinCandidates = emptyList(),
                directAccessReady = if (mode == QqVoiceAccessMode.Saf) it.directAccessReady else false,
                allFilesAccessGranted = if (mode == QqVoiceAccessMode.Saf) it.allFilesAccessGranted else false,
            )
        }
        // This rereads the mode just stored in the repository along with the Shizuku state.
        refreshAccessState()
        if (mode == QqVoiceAccessMode.Saf) {
            // Entering direct access rechecks readability right away and auto-detects the number
            // if it is ready.
            refreshDirectAccess(probeDetect = true)
        }
    }

}
