/*
 * Copies every audio line of the student's base and special configs into a per-student folder on
 * external storage, then reports the outcome through the view model's state. A failed folder
 * creation or an empty line list ends the export early with a dedicated view-model call on the
 * main thread. Otherwise each line's file is resolved, named from its text, deduplicated and
 * copied, and the success and failure counts feed a final summary dialog.
 */
package com.selbevex.bavoice.ui.student

import android.os.Environment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.io.copyTo

/**
 * 将当前学生「专属配置 + 基础配置」中全部可用录音复制到外部根目录：
 * `Environment.getExternalStorageDirectory()/BAVoice/{学生显示名，空白时为学生代码}`。
 */
internal class ExternalRootResourceExporter(
    private val studentDisplayName: String,
    private val viewModel: StudentVoiceViewModel,
) {
    suspend fun export() {
        // A blank display name such as "  " falls back to the student code.
        val folderName = studentDisplayName.ifBlank { viewModel.studentCode }
        val rootDir = File(Environment.getExternalStorageDirectory(), "BAVoice${File.separator}$folderName")
        if (!rootDir.exists()) {
            if (!rootDir.mkdirs()) {
                withContext(Dispatchers.Main) {
                    viewModel.markExportFailed(folderName)
                }
                return
            }
        }
        val exportLines = viewModel.collectAllLines(
            config = viewModel._state.value.config,
            specialConfig = viewModel._state.value.specialConfig,
        )
        if (exportLines.isEmpty()) {
            withContext(Dispatchers.Main) {
                viewModel.markNothingToExport()
            }
            return
        }
        var copied = 0
        var skipped = 0
        // One set serves every line of this run and is handed to dedupeName each time.
        val usedNames = HashSet<String>(exportLines.size)
        exportLines.forEach { line ->
            try {
                val source = viewModel.repository.resolveAudioFile(viewModel.packageRoot, line.file)
                // A line whose resolved source is not a regular file counts as skipped without
                // copying.
                if (!source.isFile) {
                    skipped++
                    return@forEach
                }
                val exportName = viewModel.dedupeName(
                    name = viewModel.buildExportFileName(line.text, source.name),
                    used = usedNames,
                )
                val dest = File(rootDir, exportName)
                dest.parentFile?.mkdirs()
                FileOutputStream(dest).use { output ->
                    FileInputStream(source).use { input ->
                        input.copyTo(output)
                    }
                }
                copied++
            } catch (_: Exception) {
                skipped++
            }
        }
        withContext(Dispatchers.Main) {
            val summary = buildString {
                append("导出完成：成功 $copied 个")
                // The failure part appears only when skipped > 0: 4 copied and 1 skipped shows
                // both counts, 4 and 0 shows only successes.
                if (skipped > 0) append("，失败 $skipped 个")
                append("（/BAVoice/$folderName/）")
            }
            viewModel._state.update { it.copy(dialogMessage = summary) }
        }
    }
}
