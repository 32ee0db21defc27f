package com.selbevex.bavoice.qq

import android.os.Environment
import java.io.File

/** 开发者工具：按普通或零宽路径浏览 QQ 目录，并测试读写删。 */
object QqVoicePathBrowser {
    fun defaultStartPath(): String = QqVoicePaths.mobileQqRoot

    /** A blank path (nothing listed yet) stands for the start path. */
    fun pathForMode(path: String, mode: QqPathBrowseMode): String {
        val p = path.ifBlank { defaultStartPath() }
        return when (mode) {
            QqPathBrowseMode.Plain -> QqVoiceZwspFileAccess.toPlainPath(p)
            QqPathBrowseMode.Zwsp -> QqVoiceZwspFileAccess.toZwspPath(p)
        }
    }

    fun shortcuts(mode: QqPathBrowseMode, uin: String?): List<Pair<String, String>> {
        val list = mutableListOf(
            "存储根目录" to Environment.getExternalStorageDirectory().absolutePath,
            "MobileQQ" to QqVoicePaths.mobileQqRoot,
        )
        val u = uin?.trim().orEmpty()
        if (QqVoicePaths.looksLikeQqUin(u)) {
            list += "账号目录" to QqVoicePaths.accountDirectory(u)
            list += "语音目录" to QqVoicePaths.pttDirectory(u)
        }
        return list.map { (label, path) -> label to pathForMode(path, mode) }
    }

    fun listDirectory(path: String, mode: QqPathBrowseMode): Result<List<QqVoiceFileEntry>> = runCatching {
        val dir = File(pathForMode(path, mode))
        val files = dir.listFiles() ?: error("无法列出目录：${dir.path}")
        files.map { f ->
            QqVoiceFileEntry(
                name = f.name,
                absolutePath = f.absolutePath,
                isDirectory = f.isDirectory,
                sizeBytes = if (f.isFile) f.length() else 0L,
                lastModifiedMs = f.lastModified(),
                canRead = f.canRead(),
                canWrite = f.canWrite(),
                canExecute = f.canExecute(),
            )
        }.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
    }

    fun parentPath(path: String): String? =
        File(path).parentFile?.path?.takeIf { path.trim().isNotEmpty() }

    fun probeWriteInDirectory(path: String): Result<String> = runCatching {
        val probe = File(path, ".bavoice_probe_${System.currentTimeMillis()}")
        check(probe.mkdir()) { "无法在此目录新建文件夹" }
        probe.delete()
        "可在此目录新建文件夹"
    }

    fun probeReadFile(path: String, mode: QqPathBrowseMode): Result<String> = runCatching {
        val bytes = File(pathForMode(path, mode)).readBytes()
        "读取成功：${bytes.size} 字节"
    }

    /** 以原内容写回，只测试能否覆盖，不改变文件内容。 */
    fun probeOverwriteFile(path: String, mode: QqPathBrowseMode): Result<String> = runCatching {
        val f = File(pathForMode(path, mode))
        val bytes = f.readBytes()
        f.writeBytes(bytes)
        "覆盖成功：${bytes.size} 字节"
    }

    fun probeDeleteFile(path: String, mode: QqPathBrowseMode): Result<String> = runCatching {
        val f = File(pathForMode(path, mode))
        check(f.delete()) { "删除失败：${f.name}" }
        "已删除：${f.name}"
    }
}
