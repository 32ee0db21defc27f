/*
 * Keeps an audit trail as one JSON object per line in an app-private file and reads it back newest
 * first. Until init has run, record and readRecent do nothing. Each read and write holds one lock,
 * and first rewrites the file to drop lines older than the retention days set in AppPreferences.
 * Lines are parsed by hand with string searches, so reading depends on the field order record
 * writes.
 */
package com.selbevex.bavoice.util

import android.content.Context
import com.selbevex.bavoice.data.AppPreferences
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AuditLogger {

    @Volatile
    private var appContext: Context? = null
    private val lock = Any()
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    fun init(context: Context) {
        // This check skips the lock once the context is set, and the volatile field lets other
        // threads see the stored context.
        if (appContext != null) return
        synchronized(lock) {
            if (appContext == null) appContext = context.applicationContext
        }
    }

    fun record(category: String, action: String, success: Boolean, detail: String = "") {
        val ctx = appContext ?: return
        // Any I/O failure is swallowed, so a call to record does not throw to its caller.
        runCatching {
            synchronized(lock) {
                val file = logFile(ctx)
                cleanupExpiredLocked(ctx, file)
                val now = System.currentTimeMillis()
                val escapedDetail = escapeJsonString(detail)
                val line = "{\"ts\":$now,\"time\":\"${formatTime(now)}\",\"category\":\"$category\",\"action\":\"$action\",\"success\":$success,\"detail\":\"$escapedDetail\"}"
                file.appendText(line + "\n", Charsets.UTF_8)
            }
        }
    }

    fun readRecent(limit: Int = 300): List<AuditLogEntry> {
        val ctx = appContext ?: return emptyList()
        return runCatching {
            synchronized(lock) {
                val file = logFile(ctx)
                if (!file.exists()) return emptyList()
                cleanupExpiredLocked(ctx, file)
                // Lines are reversed before parsing, so take(limit) keeps the newest valid
                // entries, and unparseable lines don't count toward the limit.
                val lines = file.readLines(Charsets.UTF_8).asReversed()
                lines.mapNotNull { parseLine(it) }.take(limit)
            }
        }.getOrElse { emptyList() }
    }

    private fun logFile(context: Context): File {
        val folder = File(context.filesDir, "audit")
        if (!folder.exists()) folder.mkdirs()
        val file = File(folder, "operation_audit.jsonl")
        if (!file.exists()) file.createNewFile()
        return file
    }

    private fun cleanupExpiredLocked(context: Context, file: File) {
        if (!file.exists()) return
        val keepDays = AppPreferences(context).auditLogRetentionDays
        // With 7 retention days, the cutoff is now minus 604,800,000 ms, and lines without a
        // readable ts are kept.
        val cutoff = System.currentTimeMillis() - keepDays * DAY_MS
        val filtered = file.readLines(Charsets.UTF_8).filter { line ->
            val ts = extractTs(line) ?: return@filter true
            ts >= cutoff
        }
        // The whole file is rewritten on every call, and a trailing newline is added only when
        // lines remain, so the next append starts on a fresh line.
        file.writeText(filtered.joinToString(separator = "\n", postfix = if (filtered.isEmpty()) "" else "\n"), Charsets.UTF_8)
    }

    private fun extractTs(line: String): Long? {
        val key = "\"ts\":"
        val start = line.indexOf(key)
        if (start < 0) return null
        val valueStart = start + key.length
        // The value ends at the next comma, or at the end of the line if there is none.
        val valueEnd = line.indexOf(',', valueStart).let { if (it < 0) line.length else it }
        return line.substring(valueStart, valueEnd).trim().toLongOrNull()
    }

    private fun extractString(line: String, key: String): String? {
        val marker = "\"$key\":\""
        val start = line.indexOf(marker)
        if (start < 0) return null
        val valueStart = start + marker.length
        // The raw value is cut out first with its escapes intact and only then unescaped, so an
        // escaped quote does not end it early.
        return extractJsonStringValue(line, valueStart)?.let(::unescapeJsonString)
    }

    private fun extractBool(line: String, key: String): Boolean? {
        val marker = "\"$key\":"
        val start = line.indexOf(marker)
        if (start < 0) return null
        val valueStart = start + marker.length
        val valueEnd = line.indexOf(',', valueStart).let { if (it < 0) line.length else it }
        return line.substring(valueStart, valueEnd).trim().toBooleanStrictOrNull()
    }

    private fun parseLine(line: String): AuditLogEntry? {
        val ts = extractTs(line) ?: return null
        val time = extractString(line, "time") ?: return null
        val category = extractString(line, "category") ?: return null
        val action = extractString(line, "action") ?: return null
        // A missing or non-boolean success reads as false and a missing detail as empty, while a
        // missing ts, time, category or action drops the line.
        val success = extractBool(line, "success") ?: false
        val detail = extractString(line, "detail") ?: ""
        return AuditLogEntry(ts, time, category, action, success, detail)
    }

    private fun formatTime(epochMs: Long): String {
        // Formats in the default time zone with millisecond precision.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(epochMs))
    }

    private fun escapeJsonString(raw: String): String {
        // The backslash is escaped first, since escaping it later would double the backslashes
        // added for quotes and control characters.
        return raw
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }

    // One pass, so an escaped backslash followed by "n" stays a backslash and an "n".
    private fun unescapeJsonString(raw: String): String {
        return Regex("\\\\(.)").replace(raw) { m ->
            when (val c = m.groupValues[1]) {
                "n" -> "\n"
                "r" -> "\r"
                "t" -> "\t"
                else -> c
            }
        }
    }

    // Reads up to the first unescaped quote, keeping escape sequences as written; null if unterminated.
    private fun extractJsonStringValue(line: String, start: Int): String? {
        var escaped = false
        val out = StringBuilder()
        for (i in start until line.length) {
            val c = line[i]
            // A character after a backslash is copied without being tested, so an escaped quote
            // stays part of the value.
            if (escaped) {
                out.append(c)
                escaped = false
                continue
            }
            when (c) {
                '\\' -> {
                    out.append(c)
                    escaped = true
                }
                '"' -> return out.toString()
                else -> out.append(c)
            }
        }
        return null
    }

    data class AuditLogEntry(
        val ts: Long,
        val time: String,
        val category: String,
        val action: String,
        val success: Boolean,
        val detail: String,
    )
}
