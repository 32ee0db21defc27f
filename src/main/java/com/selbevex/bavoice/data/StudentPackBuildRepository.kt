/*
 * Turns content Uris chosen by the user into a student package directory in one pass on the IO
 * dispatcher; any failure comes back as Result.failure. buildPack settles the student code, clears
 * and recreates the directory through StudentPackageRepository, and copies the avatar. It then
 * writes the audio and the JSON document for the chosen scheme. The registry entry and the zip
 * export run last, and each only when its flag is set. One set of used audio names lives for the
 * whole build, so names stay unique across every group, and queryDisplayName supplies the names
 * they start from.
 */
package com.selbevex.bavoice.data

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.GsonBuilder
import com.selbevex.bavoice.data.model.VoiceConfigDocument
import com.selbevex.bavoice.data.model.VoiceLineDto
import com.selbevex.bavoice.data.model.VoiceSpecialConfigDocument
import com.selbevex.bavoice.data.model.VoiceSpecialGroupDto
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 由用户选择的图片与音频生成学员语音包：写入本地「用户导入」学院 data/Userimport/<学员>/，
 * 普通包为 data.json + Student.png，特殊分组包为 datafrom.json + background.png，均含 Avatar.png 与音频；
 * 可登记到本地导入列表，并导出为 zip（与 StudentResourcePackZipValidator 校验的布局一致）。
 */
class StudentPackBuildRepository(private val app: Application) {

    private val packages = StudentPackageRepository(app)
    private val gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    /**
     * File Uris give their last path segment directly. Content Uris are asked for DISPLAY_NAME,
     * and a failed or empty query falls back to the text after the last slash of the last segment.
     */
    fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.lastPathSegment
        return runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/')
    }

    suspend fun buildPack(params: StudentPackBuildParams): Result<StudentPackBuildResult> = withContext(Dispatchers.IO) {
        runCatching {
            // An explicit target code rebuilds that package in place; otherwise
            // UserImportPackageDir.newForUserCrafted makes a code from the trimmed pack id.
            val studentCode = params.targetStudentCode ?: UserImportPackageDir.newForUserCrafted(params.packIdRaw.trim())
            val dir = packages.localPackageDirectory(UserImportAcademy.CODE, studentCode)
            // The old directory is deleted first, so no file from an earlier build of the same
            // code is left behind; if the directory still exists afterwards, mkdirs returns false
            // and the build fails.
            dir.deleteRecursively()
            if (!dir.mkdirs()) throw IOException("无法创建包目录：${dir.absolutePath}")
            copyUri(params.uriAvatar, File(dir, "Avatar.png"))
            val usedNames = mutableSetOf<String>()
            // Ids count up from startId in entry order, e.g. startId 4 with three entries gives
            // ids 4, 5 and 6; each audio is copied under its unique name before its line is built.
            fun lines(entries: List<Pair<Uri, String>>, startId: Int): List<VoiceLineDto> =
                entries.mapIndexed { i, (uri, caption) ->
                    val name = uniqueAudioName(queryDisplayName(app.contentResolver, uri), startId + i, usedNames)
                    copyUri(uri, File(dir, name))
                    VoiceLineDto(id = startId + i, file = name, text = caption)
                }
            when (params.scheme) {
                StudentPackScheme.Normal -> {
                    copyUri(params.uriStudentImage, File(dir, "Student.png"))
                    // Normal packs number their lines from 1 and set count to the number of lines
                    // written; a blank link, link text or display name is stored as null.
                    val voice = lines(params.normalLines, 1)
                    val doc = VoiceConfigDocument(
                        lines = voice,
                        link = params.linkUrl.trim().ifBlank { null },
                        linkText = params.linkDisplayText.trim().ifBlank { null },
                        category = params.packDisplayName.trim().ifBlank { null },
                        count = voice.size,
                    )
                    File(dir, "data.json").writeText(gson.toJson(doc))
                }
                StudentPackScheme.SpecialTable -> {
                    // The background is optional; without it no background.png is written.
                    params.uriBackground?.let { copyUri(it, File(dir, "background.png")) }
                    // Ids continue across groups: groups of 3 and 2 lines get ids 1 to 3 and 4 to
                    // 5, so no two lines in the document share an id.
                    var nextId = 1
                    val groups = params.specialCategories.map { cat ->
                        val voice = lines(cat.lines, nextId)
                        nextId += voice.size
                        VoiceSpecialGroupDto(name = cat.name.trim(), text = cat.text.trim(), lines = voice)
                    }
                    val doc = VoiceSpecialConfigDocument(groups = groups, link = params.linkUrl.trim().ifBlank { null })
                    File(dir, "datafrom.json").writeText(gson.toJson(doc))
                }
            }
            if (params.writeRegistry) {
                // The scheme is stored as the string special or normal, next to the trimmed
                // display name.
                UserImportLocalStudentStore.upsert(
                    app,
                    studentCode,
                    params.packDisplayName.trim(),
                    if (params.scheme == StudentPackScheme.SpecialTable) "special" else "normal",
                    params.resourceDescription,
                )
            }
            // The zip is named after the trimmed pack id, or after the student code when that id
            // is blank.
            val zip = if (params.exportZip) exportZip(dir, params.packIdRaw.trim().ifBlank { studentCode }) else null
            StudentPackBuildResult(studentCode = studentCode, packageDir = dir.absolutePath, zipPath = zip?.absolutePath)
        }
    }

    private fun copyUri(uri: Uri, dest: File) {
        val input = app.contentResolver.openInputStream(uri) ?: throw IOException("无法读取文件：$uri")
        // use closes both streams even if the copy throws; a null stream from the resolver is
        // turned into an IOException.
        input.use { i -> dest.outputStream().use { i.copyTo(it) } }
    }

    /** Audio keeps its own file name where it can; clashes and odd names get a numbered one. */
    private fun uniqueAudioName(displayName: String?, id: Int, used: MutableSet<String>): String {
        // Only the part after the last slash is kept, and backslash, colon and the other listed
        // characters become underscores.
        val raw = displayName.orEmpty().substringAfterLast('/').replace(Regex("[\\\\:*?\"<>|]"), "_").trim()
        // The extension is the text after the last dot, lower-cased; a name without a dot falls
        // back to mp3, e.g. clip becomes voice_<id>.mp3.
        val ext = raw.substringAfterLast('.', "").lowercase().ifBlank { "mp3" }
        var name = raw.takeIf { it.isNotBlank() && it.contains('.') } ?: "voice_$id.$ext"
        // Names are compared lower-cased, so Hello.MP3 and hello.mp3 clash, and the second one is
        // renamed voice_<id>.<ext>.
        if (!used.add(name.lowercase())) {
            name = "voice_$id.$ext"
            used.add(name.lowercase())
        }
        return name
    }

    /** Zips the package directory into <external files>/exports/<name>.zip, entries at the zip root. */
    private fun exportZip(dir: File, baseName: String): File {
        // Falls back to the internal filesDir when external storage is unavailable.
        val outDir = File(app.getExternalFilesDir(null) ?: app.filesDir, "exports").apply { mkdirs() }
        val out = File(outDir, "$baseName.zip")
        // Only plain files at the top level go into the zip, sorted by name; subdirectories are
        // skipped.
        ZipOutputStream(out.outputStream().buffered()).use { zos ->
            dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.forEach { f ->
                zos.putNextEntry(ZipEntry(f.name))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
        return out
    }
}
