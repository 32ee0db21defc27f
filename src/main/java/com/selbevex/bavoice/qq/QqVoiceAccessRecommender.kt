/*
 * Picks Saf or Shizuku access, plus user-facing text, from the current device state. recommend
 * reads whether all-files permission is required and granted, whether the QQ root directory
 * resolves, whether the account directory is writable, and the Shizuku runtime state. The first
 * matching rule in a fixed order decides the result. Saf is returned whenever the QQ root
 * directory resolves, even while permissions are still missing; Shizuku is returned only when that
 * directory does not resolve.
 */
package com.selbevex.bavoice.qq

import android.content.Context
import android.os.Build
import com.selbevex.bavoice.shizuku.ShizukuHelper

object QqVoiceAccessRecommender {
    fun recommend(context: Context, qqUin: String?): QqVoiceAccessRecommendation {
        // A null uin becomes an empty string.
        val uin = qqUin?.trim().orEmpty()

        val needsAllFiles = QqVoiceZwspFileAccess.requiresAllFilesAccess()
        val hasAllFiles = QqVoiceZwspFileAccess.hasAllFilesAccess()
        val qqRootExists = QqVoiceZwspFileAccess.resolveMobileQqDir() != null
        // True only when the QQ root exists, any required all-files permission is granted, and the
        // account directory is writable.
        val directReadyNow = qqRootExists && canWriteDirect(uin, needsAllFiles, hasAllFiles)

        val shizukuState = ShizukuHelper.runtimeState()
        val shizukuReady = shizukuState == ShizukuHelper.RuntimeState.Ready

        // Android 10 及以下：优先直接访问
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && directReadyNow) {
            return rec(QqVoiceAccessMode.Saf, "推荐：直接访问", "当前手机可直接使用。")
        }

        // 可直接写入或 QQ 目录存在时推荐直接访问，否则推荐 Shizuku
        if (directReadyNow) {
            return rec(QqVoiceAccessMode.Saf, "推荐：直接访问", "已就绪，可直接使用。")
        }
        // Here direct access is not ready; a missing all-files permission gets its own hint before
        // the generic setup hint.
        if (qqRootExists && needsAllFiles && !hasAllFiles) {
            return rec(QqVoiceAccessMode.Saf, "推荐：直接访问", "请先开启全部存储权限。")
        }
        if (qqRootExists) {
            return rec(QqVoiceAccessMode.Saf, "推荐：直接访问", "请先完成下方权限设置。")
        }
        if (shizukuReady) {
            return rec(QqVoiceAccessMode.Shizuku, "推荐：Shizuku", "直接访问不可用，请用 Shizuku。")
        }
        // Reached only when the QQ root is missing and Shizuku is not ready; the text names the
        // step the user still has to take.
        val shizukuDetail = when (shizukuState) {
            ShizukuHelper.RuntimeState.NotRunning -> "请先启动 Shizuku 并授予权限。"
            ShizukuHelper.RuntimeState.PermissionDenied -> "请允许本应用使用 Shizuku。"
            ShizukuHelper.RuntimeState.Ready -> "请使用 Shizuku。"
        }
        return rec(QqVoiceAccessMode.Shizuku, "推荐：Shizuku", shizukuDetail)
    }

    /**
     * Returns false without checking the directory when all-files access is required but not
     * granted.
     */
    private fun canWriteDirect(uin: String, needsAllFiles: Boolean, hasAllFiles: Boolean): Boolean {
        if (needsAllFiles && !hasAllFiles) {
            return false
        }
        return QqVoiceZwspFileAccess.canWriteAccountDirectory(uin)
    }

    private fun rec(mode: QqVoiceAccessMode, summary: String, detail: String) =
        QqVoiceAccessRecommendation(mode, summary = summary, detail = detail)
}
