/*
 * Holds the settings screen's immutable state, with defaults for a fresh screen, and derives from
 * it whether QQ data can be reached under the chosen access mode.
 */
package com.selbevex.bavoice.ui.qq

import com.selbevex.bavoice.qq.QqVoiceAccessMode
import com.selbevex.bavoice.shizuku.ShizukuHelper

data class QqVoiceSettingsUiState(
    val accessMode: QqVoiceAccessMode = QqVoiceAccessMode.Saf,
    val shizukuState: ShizukuHelper.RuntimeState = ShizukuHelper.RuntimeState.NotRunning,
    val directAccessReady: Boolean = false,
    val allFilesAccessGranted: Boolean = false,
    val directAccessNeedsAllFiles: Boolean = false,
    val qqInstalled: Boolean = false,
    val qqUinInput: String = "",
    val replaceEnabled: Boolean = false,
    val isBusy: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val detectedUinCandidates: List<String> = emptyList(),
    val recommendationSummary: String? = null,
    val recommendationDetail: String? = null,
    val autoApplyAccessRecommendation: Boolean = true
) {
    /**
     * Computed on every read, so copies made with changed fields never carry a stale value.
     */
    val dataAccessReady: Boolean
        get() = when (accessMode) {
            // Only the Ready runtime state counts, so the NotRunning default gives false.
            QqVoiceAccessMode.Shizuku -> shizukuState == ShizukuHelper.RuntimeState.Ready
            // With directAccessReady true and directAccessNeedsAllFiles true, this stays false
            // until allFilesAccessGranted is true.
            QqVoiceAccessMode.Saf -> directAccessReady && (!directAccessNeedsAllFiles || allFilesAccessGranted)
        }
}
