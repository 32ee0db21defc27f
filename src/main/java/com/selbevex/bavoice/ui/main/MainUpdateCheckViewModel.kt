/*
 * Fetches the latest version info and turns it into one of three prompt states, which it exposes
 * alongside a separately resolved download URL. runHomeUpdateCheck decides the state. showPrompt
 * publishes that state and then resolves the link in its own coroutine. hidePrompt always resets
 * both flows together. The optional-update snooze deadline is kept in AppPreferences and is
 * written only when an Optional prompt is dismissed. Observers should treat updateLaunchUrl as
 * possibly null or lagging behind prompt.
 */
package com.selbevex.bavoice.ui.main

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.ClientVersionRepository
import com.selbevex.bavoice.data.VersionDownloadLinkResolver
import com.selbevex.bavoice.data.model.ClientVersionDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 检查版本更新：强更优先；可选更新在弹窗关闭后 12 小时内不再弹出。
 */
class MainUpdateCheckViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ClientVersionRepository(application)
    private val prefs = AppPreferences(application)

    /**
     * Read once at construction. API 28 and later expose longVersionCode; older releases only have
     * the int versionCode, widened here to Long.
     */
    private val appVersionCode: Long = run {
        val ctx = application.applicationContext
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode.toLong()
        }
    }

    private val _prompt = MutableStateFlow<MainUpdatePrompt>(MainUpdatePrompt.Hidden)
    val prompt: StateFlow<MainUpdatePrompt> = _prompt.asStateFlow()

    /**
     * Null until a link resolves for the current prompt, and cleared every time the prompt is
     * hidden.
     */
    private val _updateLaunchUrl = MutableStateFlow<String?>(null)
    val updateLaunchUrl: StateFlow<String?> = _updateLaunchUrl.asStateFlow()

    fun runHomeUpdateCheck() {
        viewModelScope.launch {
            repository.fetchLatest(appVersionCode)
                .onSuccess { resp ->
                    val forceByVersion = resp.forceUpdateMinVersionCode != null &&
                        appVersionCode < resp.forceUpdateMinVersionCode
                    val forceByFlag = resp.forceUpdateRequired == true
                    // Forcing wins over optional. For example, installed 40 with a minimum of 42
                    // forces the prompt even if hasUpdate is false, and a null minimum never
                    // forces by version.
                    when {
                        forceByVersion || forceByFlag -> {
                            showPrompt(MainUpdatePrompt.Force(resp.latest, resp.downloadsPageUrl))
                        }
                        resp.hasUpdate == true && resp.latest != null -> {
                            // The deadline is compared in wall-clock epoch millis: a future value
                            // hides the optional prompt, while a past value lets it show.
                            val snoozeUntil = prefs.optionalUpdateSnoozeUntilEpochMillis
                            if (snoozeUntil > System.currentTimeMillis()) {
                                hidePrompt()
                            } else {
                                showPrompt(
                                    MainUpdatePrompt.Optional(
                                        latest = resp.latest,
                                        downloadsPageUrl = resp.downloadsPageUrl,
                                    ),
                                )
                            }
                        }
                        else -> hidePrompt()
                    }
                }
                .onFailure {
                    // A failed fetch clears any earlier prompt and URL rather than keeping them.
                    hidePrompt()
                }
        }
    }

    private fun showPrompt(p: MainUpdatePrompt) {
        _prompt.value = p
        val latest: ClientVersionDto?
        val page: String?
        when (p) {
            is MainUpdatePrompt.Optional -> {
                latest = p.latest
                page = p.downloadsPageUrl
            }
            is MainUpdatePrompt.Force -> {
                latest = p.latest
                page = p.downloadsPageUrl
            }
            MainUpdatePrompt.Hidden -> {
                latest = null
                page = null
            }
        }
        // The prompt is published before the link is resolved; the link follows once the suspend
        // call returns, unless the prompt has been hidden or replaced meanwhile.
        viewModelScope.launch {
            val url = VersionDownloadLinkResolver.resolveForUpdateDialog(latest, page)
            // Optional and Force are data classes, so a new but equal prompt still accepts this
            // URL.
            if (_prompt.value == p) _updateLaunchUrl.value = url
        }
    }

    private fun hidePrompt() {
        _prompt.value = MainUpdatePrompt.Hidden
        _updateLaunchUrl.value = null
    }

    /**
     * Only an Optional prompt starts the snooze. Dismissing a Force prompt just hides it, and the
     * next check shows it again.
     */
    fun dismissOptional() {
        if (_prompt.value is MainUpdatePrompt.Optional) {
            prefs.optionalUpdateSnoozeUntilEpochMillis =
                System.currentTimeMillis() + OPTIONAL_UPDATE_SNOOZE_MS
        }
        hidePrompt()
    }

    /**
     * Hides the prompt without writing the snooze deadline.
     */
    fun clearPrompt() {
        hidePrompt()
    }

    companion object {
        /**
         * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms.
         */
        private const val OPTIONAL_UPDATE_SNOOZE_MS = 12L * 60L * 60L * 1000L
    }
}
