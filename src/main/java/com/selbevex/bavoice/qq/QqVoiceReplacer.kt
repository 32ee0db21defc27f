package com.selbevex.bavoice.qq

import android.app.Application
import com.selbevex.bavoice.data.AppPreferences
import java.io.File

/** 悬浮窗用：把台词音频写入所存 QQ 号的最新一条录音。 */
class QqVoiceReplacer(application: Application) {
    private val prefs = AppPreferences(application)
    private val repository = QqVoiceRepository(application)

    fun isFeatureConfigured(): Boolean =
        prefs.qqVoiceReplaceEnabled && QqVoicePaths.looksLikeQqUin(prefs.qqVoiceUin.orEmpty())

    fun isOverlayReplaceActive(): Boolean = isFeatureConfigured() && prefs.floatingQqVoiceReplaceActive

    fun toggleOverlayReplaceActive(): Boolean {
        val next = !prefs.floatingQqVoiceReplaceActive
        prefs.floatingQqVoiceReplaceActive = next
        return next
    }

    fun readinessError(): String? {
        if (!isFeatureConfigured()) return "请先在设置 → QQ 语音 中开启并填写 QQ 号"
        return repository.requireAccessReady()
    }

    /** 阻塞调用；成功时返回被替换的文件名。 */
    fun replaceLatestWithSource(src: File): Result<String> {
        readinessError()?.let { return Result.failure(IllegalStateException(it)) }
        val uin = prefs.qqVoiceUin.orEmpty()
        return repository.findLatestPttFile(uin).mapCatching { latest ->
            repository.replaceLatestPtt(latest, src).getOrThrow()
            latest.fileName
        }
    }
}
