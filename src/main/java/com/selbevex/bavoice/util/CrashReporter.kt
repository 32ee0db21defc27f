/*
 * Saves the details of an uncaught exception to a pending crash file and sets a preference flag.
 * Later calls either archive that file into a history folder capped at 50 files, or zip it
 * together with device info and the tail of the audit log and share the zip through a FileProvider
 * URI. install wraps the existing default handler, so the crash is written before the previous
 * handler runs. Crash files left by the legacy layout at the crash directory root are moved into
 * the pending location on install, on the pending check and when history is listed.
 */
package com.selbevex.bavoice.util

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.selbevex.bavoice.R
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object CrashReporter {

    private const val PREFS = "crash_reporter"
    private const val KEY_PENDING = "pending_crash"
    private const val MAX_HISTORY = 50
    private const val CRASH_DIR = "crash"
    private const val PENDING_DIR = "pending"
    private const val HISTORY_DIR = "history"
    private const val PENDING_FILE = "last_crash.txt"
    /**
     * Same name as PENDING_FILE; only the directory differs, which is how migrateLegacyCrash tells
     * the two apart.
     */
    private const val LEGACY_CRASH_FILE = "last_crash.txt" // 旧版位于 crash 目录根下

    /**
     * Only this many of the newest audit log lines go into the shared zip.
     */
    private const val AUDIT_TAIL_LINES = 300

    data class CrashLogEntry(
        val id: String,
        val timestampMs: Long,
        val exceptionSummary: String,
    )

    fun install(context: Context) {
        val app = context.applicationContext
        migrateLegacyCrash(app)

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        /**
         * Repeated installs return here, so the handler never wraps itself and a crash is never
         * persisted twice.
         */
        if (previous is CrashHandler) return

        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(app, previous))
    }

    fun hasPendingCrash(context: Context): Boolean {
        val app = context.applicationContext
        migrateLegacyCrash(app)
        val hasFlag = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PENDING, false)
        val hasFile = pendingFile(app).exists()
        // Requires both: a flag whose file is gone, or a file whose flag was never set, reports
        // false.
        return hasFlag && hasFile
    }

    /** 归档待上报崩溃并清除标志，不生成压缩包 */
    fun acknowledgePendingCrash(context: Context) {
        val app = context.applicationContext
        val file = pendingFile(app)
        if (file.exists()) {
            archiveCrashFile(app, file)
            // Removing the pending file after archiving keeps a later acknowledge from archiving
            // the same crash again.
            file.delete()
        }
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING, false)
            .apply()
    }

    /** 创建「当前待上报崩溃」的分享 Intent（压缩包含崩溃报告 + 设备信息 + Audit 日志尾部） */
    fun createShareIntentForPending(context: Context): Intent? {
        val app = context.applicationContext
        val file = pendingFile(app)
        // Returns null when there is no pending crash.
        if (!file.exists()) return null
        return createShareIntentForFile(app, file)
    }

    /** 从历史列表分享指定崩溃日志 */
    fun createShareIntentForHistory(context: Context, id: String): Intent? {
        val app = context.applicationContext
        val file = historyFile(app, id) ?: return null
        return createShareIntentForFile(app, file)
    }

    /** 上报完成后调用：归档 pending、清标志、删 pending 文件 */
    fun onReportShared(context: Context) {
        // Same effect as acknowledgePendingCrash: the shared report is archived and the flag is
        // cleared.
        acknowledgePendingCrash(context)
    }

    fun listHistory(context: Context): List<CrashLogEntry> {
        val app = context.applicationContext
        migrateLegacyCrash(app)
        val dir = historyDir(app)
        if (!dir.exists()) return emptyList()
        // listFiles returns null if the directory can't be read, which gives an empty list.
        // Entries are sorted newest first by modification time. The timestamp comes from the
        // report's Time line and falls back to the modification time when that line is missing or
        // can't be parsed.
        return dir.listFiles()
            ?.filter { it.isFile && it.extension == "txt" }
            ?.sortedByDescending { it.lastModified() }
            ?.map { file ->
                val content = runCatching { file.readText(Charsets.UTF_8) }.getOrDefault("")
                CrashLogEntry(
                    id = file.nameWithoutExtension,
                    timestampMs = extractCrashTime(content) ?: file.lastModified(),
                    exceptionSummary = extractExceptionSummary(content),
                )
            }
            ?: emptyList()
    }

    fun readHistoryContent(context: Context, id: String): String? {
        val app = context.applicationContext
        val file = historyFile(app, id) ?: return null
        // historyFile only filters the id and doesn't check that the file exists, so the check is
        // made here.
        if (!file.exists()) return null
        return runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
    }

    fun deleteHistoryEntry(context: Context, id: String) {
        // A missing file or a rejected id is ignored.
        historyFile(context.applicationContext, id)?.delete()
    }

    fun clearAllHistory(context: Context) {
        // Removes the history directory itself; archiveCrashFile creates it again with mkdirs.
        historyDir(context.applicationContext).deleteRecursively()
    }

    /**
     * Runs on the crashing thread just before the previous handler takes over. The file is written
     * first and the flag second, so a set flag means the write finished.
     */
    private fun persistCrash(context: Context, thread: Thread, throwable: Throwable) {
        val file = pendingFile(context)
        file.parentFile?.mkdirs()

        val crashTime = System.currentTimeMillis()
        val sb = StringBuilder()
        sb.appendLine("=== BAVoice Crash Report ===")
        sb.appendLine("Time: ${formatTime(crashTime)}")
        sb.appendLine("Thread: ${thread.name}")
        sb.appendLine()
        sb.append(buildDeviceInfo(context))
        sb.appendLine()
        sb.appendLine()
        sb.appendLine("=== Exception ===")
        sb.appendLine(throwable.stackTraceToString())

        file.writeText(sb.toString(), Charsets.UTF_8)
        // commit writes synchronously; apply writes to disk asynchronously and could be lost if
        // the process dies right after.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING, true)
            .commit()
    }

    private fun archiveCrashFile(context: Context, source: File) {
        val dir = historyDir(context)
        dir.mkdirs()

        val content = runCatching { source.readText(Charsets.UTF_8) }.getOrDefault("")
        val crashTime = extractCrashTime(content)
            ?: source.lastModified()
        // Ids have one-second precision. A second crash in the same second becomes
        // crash_<stamp>_1.txt, a third becomes crash_<stamp>_2.txt, and so on.
        var target = File(dir, "${historyIdForTime(crashTime)}.txt")
        var suffix = 1
        while (target.exists()) {
            target = File(dir, "${historyIdForTime(crashTime)}_$suffix.txt")
            suffix++
        }

        source.copyTo(target, overwrite = true)
        // Trimming runs after every archive, so the folder holds at most MAX_HISTORY reports after
        // each call.
        trimHistory(dir)
    }

    /**
     * Keeps the MAX_HISTORY newest .txt files by modification time. For example, with 52 files the
     * two oldest are deleted.
     */
    private fun trimHistory(dir: File) {
        val files = dir.listFiles()
            ?.filter { it.isFile && it.extension == "txt" }
            ?.sortedByDescending { it.lastModified() }
            ?: return
        if (files.size <= MAX_HISTORY) return
        files.drop(MAX_HISTORY).forEach { it.delete() }
    }

    private fun createShareIntentForFile(context: Context, crashFile: File): Intent? {
        val zipFile = buildReportZip(context, crashFile) ?: return null

        // The authority is the package name plus ".fileprovider". getUriForFile throws if no
        // matching provider is configured for the cache directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            zipFile,
        )
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.crash_report_share_subject))
            // Lets the app that receives the intent open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun buildReportZip(context: Context, crashFile: File): File? {
        if (!crashFile.exists()) return null

        // The zip name is stamped to the second, so two shares in the same second write to the
        // same cache file.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val zipFile = File(context.cacheDir, "bavoice_crash_report_$stamp.zip")

        // Any failure while writing deletes the partial zip and returns null, so callers never get
        // a truncated archive.
        return try {
            ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                addFileToZip(zos, crashFile, "crash_report.txt")
                addTextToZip(zos, buildDeviceInfo(context), "device_info.txt")
                val auditLog = auditLogFile(context)
                if (auditLog.exists()) {
                    addAuditTailToZip(zos, auditLog, "audit_log_recent.jsonl")
                }
            }
            zipFile
        } catch (_: Throwable) {
            zipFile.delete()
            null
        }
    }

    /**
     * The legacy file overwrites any existing pending file and is then deleted, so the migration
     * happens only once.
     */
    private fun migrateLegacyCrash(context: Context) {
        val legacy = File(crashDir(context), LEGACY_CRASH_FILE)
        if (!legacy.exists()) return

        val pending = pendingFile(context)
        pending.parentFile?.mkdirs()
        legacy.copyTo(pending, overwrite = true)
        legacy.delete()
    }

    private fun addFileToZip(zos: ZipOutputStream, file: File, entryName: String) {
        BufferedInputStream(FileInputStream(file)).use { input ->
            zos.putNextEntry(ZipEntry(entryName))
            input.copyTo(zos)
            zos.closeEntry()
        }
    }

    private fun addTextToZip(zos: ZipOutputStream, content: String, entryName: String) {
        zos.putNextEntry(ZipEntry(entryName))
        zos.write(content.toByteArray(Charsets.UTF_8))
        zos.closeEntry()
    }

    private fun addAuditTailToZip(zos: ZipOutputStream, auditFile: File, entryName: String) {
        // The whole audit file is read into memory and only the last lines are kept. A blank
        // result adds no entry to the zip.
        val tail = auditFile.readLines(Charsets.UTF_8)
            .takeLast(AUDIT_TAIL_LINES)
            .joinToString("\n")
        if (tail.isBlank()) return
        addTextToZip(zos, tail + "\n", entryName)
    }

    private fun buildDeviceInfo(context: Context): String {
        val sb = StringBuilder()
        sb.appendLine("=== Device Info ===")
        sb.appendLine("Manufacturer: ${Build.MANUFACTURER}")
        sb.appendLine("Brand: ${Build.BRAND}")
        sb.appendLine("Model: ${Build.MODEL}")
        sb.appendLine("Device: ${Build.DEVICE}")
        sb.appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        sb.appendLine("ABI: ${Build.SUPPORTED_ABIS.joinToString()}")

        val pm = context.packageManager
        val packageName = context.packageName
        // Looks up this app's own package, so the version comes from the running build.
        val pkgInfo = pm.getPackageInfo(packageName, 0)
        sb.appendLine("App package: $packageName")
        sb.appendLine("App version: ${pkgInfo.versionName}")
        // longVersionCode exists only from API 28 (P); older devices use the deprecated int
        // versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sb.appendLine("App version code: ${pkgInfo.longVersionCode}")
        } else {
            @Suppress("DEPRECATION")
            sb.appendLine("App version code: ${pkgInfo.versionCode}")
        }
        return sb.toString()
    }

    private fun extractCrashTime(content: String): Long? {
        // Reads the line that persistCrash writes. The pattern must match formatTime, and a parse
        // failure gives null.
        val line = content.lineSequence().firstOrNull { it.startsWith("Time: ") } ?: return null
        val timePart = line.removePrefix("Time: ").trim()
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(timePart)?.time
        }.getOrNull()
    }

    /**
     * Returns the first non-blank line after the marker, which is the first line of
     * stackTraceToString: the exception class and its message, such as
     * "java.lang.IllegalStateException: boom". Returns "Unknown" if the marker or that line is
     * missing.
     */
    private fun extractExceptionSummary(content: String): String {
        val marker = "=== Exception ==="
        val idx = content.indexOf(marker)
        if (idx < 0) return "Unknown"
        val tail = content.substring(idx + marker.length)
        return tail.lineSequence()
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            .orEmpty()
            .ifBlank { "Unknown" }
    }

    /**
     * History ids have the form crash_yyyyMMdd_HHmmss, based on the crash time.
     */
    private fun historyIdForTime(epochMs: Long): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(epochMs))
        return "crash_$stamp"
    }

    private fun crashDir(context: Context): File = File(context.filesDir, CRASH_DIR)

    private fun pendingFile(context: Context): File = File(crashDir(context), "$PENDING_DIR/$PENDING_FILE")

    private fun historyDir(context: Context): File = File(crashDir(context), HISTORY_DIR)

    private fun historyFile(context: Context, id: String): File? {
        // Ids containing a path separator or ".." are rejected, so the lookup stays directly
        // inside the history directory.
        if (id.contains('/') || id.contains('\\') || id.contains("..")) return null
        return File(historyDir(context), "$id.txt")
    }

    private fun formatTime(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(epochMs))

    private fun auditLogFile(context: Context): File {
        return File(context.filesDir, "audit/operation_audit.jsonl")
    }

    /**
     * Chains to the handler that was in place at install time.
     */
    private class CrashHandler(
        private val app: Context,
        private val delegate: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            // Errors while writing are swallowed, so the previous handler still gets the exception
            // even if the report can't be saved.
            runCatching { persistCrash(app, thread, throwable) }
            delegate?.uncaughtException(thread, throwable)
        }
    }
}
