package com.selbevex.bavoice.qq

import android.os.Build
import android.os.Environment
import java.io.File

/**
 * 直接访问 QQ 数据目录：先用普通路径，不可读时改用零宽路径（Android/ 后插入零宽空格）。
 */
object QqVoiceZwspFileAccess {
    private const val ZWSP = "\u200b"
    private const val PLAIN_SEGMENT = "/Android/data/"
    private const val ZWSP_SEGMENT = "/Android/${ZWSP}data/"

    fun toZwspPath(path: String): String =
        if (path.contains(ZWSP)) path else path.replace(PLAIN_SEGMENT, ZWSP_SEGMENT)

    fun toPlainPath(path: String): String = path.replace(ZWSP, "")

    fun requiresAllFilesAccess(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    fun hasAllFilesAccess(): Boolean =
        !requiresAllFilesAccess() || Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())

    fun writeAccessHint(): String = "请先开启全部存储权限（所有文件访问）"

    fun resolveMobileQqDir(): File? {
        val plain = QqVoicePaths.mobileQqRoot
        return listOf(plain, toZwspPath(plain)).map(::File).firstOrNull { it.isDirectory && it.canRead() }
    }

    fun probeAccess(): String? =
        if (resolveMobileQqDir() == null) "找不到 QQ 数据目录，请确认 QQ 已登录" else null

    fun resolvePttDirectory(uin: String): File? {
        val root = resolveMobileQqDir() ?: return null
        return File(root, "$uin/ptt")
    }

    fun canWriteAccountDirectory(uin: String): Boolean {
        if (!QqVoicePaths.looksLikeQqUin(uin)) return false
        val ptt = resolvePttDirectory(uin) ?: return false
        return runCatching {
            if (!ptt.isDirectory && !ptt.mkdirs()) return false
            val probe = File(ptt, ".bavoice_write_probe")
            probe.writeBytes(ByteArray(0))
            probe.delete()
        }.getOrDefault(false)
    }

    /** 与 Shizuku 脚本相同：账号目录改名为备份，再新建空的语音目录；备份已存在时拒绝。 */
    fun prepareAccountDirectory(uin: String): Result<Unit> = runCatching {
        val root = resolveMobileQqDir() ?: error("找不到 QQ 数据目录，请确认 QQ 已登录")
        val account = File(root, uin)
        val backup = File(root, "${uin}Backup")
        if (account.isDirectory) {
            check(!backup.exists()) { "已存在备份目录，请先手动处理：${backup.absolutePath}" }
            check(account.renameTo(backup)) { "无法备份账号目录" }
        }
        val ptt = File(account, "ptt")
        check(ptt.isDirectory || ptt.mkdirs()) { "无法新建语音目录" }
    }

    fun detectQqUins(): Result<List<String>> = runCatching {
        val root = resolveMobileQqDir() ?: error("找不到 QQ 数据目录，请确认 QQ 已登录")
        root.listFiles().orEmpty()
            .filter { it.isDirectory && QqVoicePaths.looksLikeQqUin(it.name) }
            .map { it.name }
            .distinct()
            .sorted()
    }

    fun findLatestPttFile(uin: String): Result<QqPttFile> = runCatching {
        val ptt = resolvePttDirectory(uin)?.takeIf { it.isDirectory }
            ?: error("找不到语音目录：${QqVoicePaths.pttDirectory(uin)}")
        val latest = ptt.walkTopDown()
            .filter { it.isFile && it.name.endsWith(".slk", ignoreCase = true) }
            .maxByOrNull { it.lastModified() }
            ?: error("未找到 QQ 录音，请先在 QQ 中录一条语音")
        QqPttFile(
            relativePath = latest.relativeTo(ptt).path,
            fullPath = latest.absolutePath,
            sizeBytes = latest.length(),
            modifiedEpochSeconds = latest.lastModified() / 1000,
        )
    }

    /** 原地覆盖内容（不删除重建），文件归属不变。 */
    fun replacePttAtPath(path: String, src: File): Result<Unit> = runCatching {
        check(src.isFile) { "源音频不存在" }
        val target = File(path)
        check(target.isFile) { "目标文件不存在：$path" }
        target.outputStream().use { out -> src.inputStream().use { it.copyTo(out) } }
    }
}
