/*
 * Scans the "data" folder under the app's external files directory, where each subfolder is an
 * academy and each nested subfolder is a student package, and turns the downloaded ones into
 * overlay list entries. Display names come from lazily loaded sources: the cached academy list, a
 * per-academy student-list JSON file in internal storage, and the user-import store; any name that
 * can't be resolved falls back to its code. Scans run on Dispatchers.IO and return empty lists
 * when the root folder is missing. Voice lines are loaded through the package repository, and
 * special-layout groups are flattened into a single list.
 */
package com.selbevex.bavoice.overlay

import android.content.Context
import com.google.gson.Gson
import com.selbevex.bavoice.data.AcademyRepository
import com.selbevex.bavoice.data.ApiConstants
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.UserImportAcademy
import com.selbevex.bavoice.data.UserImportLocalStudentStore
import com.selbevex.bavoice.data.model.StudentListResponse
import com.selbevex.bavoice.data.model.VoiceLineDto
import com.selbevex.bavoice.data.model.VoiceSpecialConfigDocument
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A blank or whitespace-only query returns the list unchanged. Otherwise an entry matches when its
 * display name, student code or academy display name contains the trimmed query, ignoring case, so
 * " ab " matches "Abc".
 */
fun List<DownloadedPackageEntry>.filterStudentsBySearch(query: String): List<DownloadedPackageEntry> {
    val q = query.trim()
    if (q.isEmpty()) return this
    return filter {
        it.displayName.contains(q, ignoreCase = true) ||
            it.studentCode.contains(q, ignoreCase = true) ||
            it.academyDisplayName.contains(q, ignoreCase = true)
    }
}

/**
 * Uses the same trimming rule as the student search, matching on a line's text or its file name.
 */
fun List<VoiceLineDto>.filterVoiceLinesBySearch(query: String): List<VoiceLineDto> {
    val q = query.trim()
    if (q.isEmpty()) return this
    return filter { voice ->
        voice.text.contains(q, ignoreCase = true) ||
            voice.file.contains(q, ignoreCase = true)
    }
}

/**
 * Private to this file; logoUrl is nullable, so an academy may have no logo.
 */
private data class AcademyCacheInfo(val name: String, val logoUrl: String?)

/**
 * 从 [StudentPackageRepository] 对应的本地目录读取已下载课包。
 */
class DownloadedPackageIndex(context: Context) {

    private val appContext = context.applicationContext
    private val gson = Gson()
    private val packageRepo = StudentPackageRepository(appContext)
    private val academyRepository = AcademyRepository(appContext)

    /**
     * Loaded once per instance on first access, so later changes to the cached academy list are
     * not seen by this instance.
     */
    private val academyInfoByCode: Map<String, AcademyCacheInfo> by lazy { loadAcademyInfoMap() }
    private val userImportNames: Map<String, String> by lazy {
        // If two stored students share a code, associate keeps the display name of the last one.
        UserImportLocalStudentStore.read(appContext).associate { it.code to it.displayName }
    }
    /**
     * Per-academy memo filled on demand by studentNamesForAcademy, so each student-list file is
     * parsed at most once per instance.
     */
    private val studentNamesByAcademy = HashMap<String, Map<String, String>>()

    /**
     * Keeps only academy folders with at least one package the repository reports as downloaded,
     * sorted by display name. A null listFiles result gives an empty list.
     */
    suspend fun scanAcademiesWithDownloads(): List<DownloadedAcademyEntry> = withContext(Dispatchers.IO) {
        val root = dataRootOrNull() ?: return@withContext emptyList()
        root.listFiles()?.filter { it.isDirectory }?.mapNotNull { dir ->
            val code = dir.name
            // The count does not exclude the user-import preview student, which buildStudentEntry
            // skips, so it can be one higher than what scanStudentsForAcademy lists for that
            // academy.
            val count = countDownloadedStudentsInDir(dir, code)
            if (count <= 0) return@mapNotNull null
            val meta = academyInfoByCode[code]
            DownloadedAcademyEntry(
                code = code,
                displayName = resolveAcademyDisplayName(code, meta),
                downloadedStudentCount = count,
                logoUrl = meta?.logoUrl,
            )
        }?.sortedBy { it.displayName } ?: emptyList()
    }

    suspend fun scanStudentsForAcademy(academyCode: String): List<DownloadedPackageEntry> = withContext(Dispatchers.IO) {
        val root = dataRootOrNull() ?: return@withContext emptyList()
        // academyCode is used directly as a child folder name of the data root.
        val academyDir = File(root, academyCode)
        if (!academyDir.isDirectory) return@withContext emptyList()
        val meta = academyInfoByCode[academyCode]
        val academyDisplay = resolveAcademyDisplayName(academyCode, meta)
        val nameMap = studentNamesForAcademy(academyCode)
        academyDir.listFiles()?.filter { it.isDirectory }?.mapNotNull { d ->
            buildStudentEntry(academyCode, academyDisplay, d.name, nameMap)
        }?.sortedBy { it.displayName } ?: emptyList()
    }

    /** 扫描根 data 下全部已下载课包 */
    suspend fun scanAllDownloadedStudents(): List<DownloadedPackageEntry> = withContext(Dispatchers.IO) {
        val root = dataRootOrNull() ?: return@withContext emptyList()
        // Flattens every academy's students into one list, sorted by academy display name and then
        // by student display name.
        root.listFiles()?.filter { it.isDirectory }?.flatMap { academyDir ->
            val code = academyDir.name
            val meta = academyInfoByCode[code]
            val academyDisplay = resolveAcademyDisplayName(code, meta)
            val nameMap = studentNamesForAcademy(code)
            academyDir.listFiles()?.filter { it.isDirectory }?.mapNotNull { d ->
                buildStudentEntry(code, academyDisplay, d.name, nameMap)
            } ?: emptyList()
        }?.sortedWith(compareBy({ it.academyDisplayName }, { it.displayName })) ?: emptyList()
    }

    /**
     * Any exception, including failures raised by getOrThrow, becomes a failed Result. The special
     * config is used when present; otherwise lines with a blank file name are dropped.
     */
    suspend fun loadVoiceLines(academyCode: String, studentCode: String): Result<List<VoiceLineDto>> = withContext(Dispatchers.IO) {
        runCatching {
            if (packageRepo.hasSpecialVoiceConfig(academyCode, studentCode)) {
                collectSpecialLines(packageRepo.loadVoiceSpecialConfig(academyCode, studentCode).getOrThrow())
            } else {
                packageRepo.loadVoiceConfig(academyCode, studentCode).getOrThrow().lines.orEmpty().filter { it.file.isNotBlank() }
            }
        }
    }

    private fun resolveAcademyDisplayName(code: String, meta: AcademyCacheInfo?): String {
        // Name sources in order: the cached academy list, then the academy name in the
        // student-list cache file, then a fixed label chosen by whether the code is the
        // user-import code. A blank name at either step falls through to the next.
        meta?.name?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val fromCache = loadAcademyNameFromStudentCache(code)?.trim()
        if (!fromCache.isNullOrEmpty()) return fromCache
        return when (code) {
            UserImportAcademy.CODE -> "本地导入"
            else -> "未命名学院"
        }
    }

    private fun dataRootOrNull(): File? {
        // getExternalFilesDir returns null when external storage is unavailable, and every scan
        // then returns an empty list.
        val root = appContext.getExternalFilesDir(null) ?: return null
        val dataDir = File(root, "data")
        return dataDir.takeIf { it.isDirectory }
    }

    private fun countDownloadedStudentsInDir(academyDir: File, academyCode: String): Int {
        val files = academyDir.listFiles() ?: return 0
        var n = 0
        for (f in files) {
            if (!f.isDirectory) continue
            if (packageRepo.isPackageDownloaded(academyCode, f.name)) n++
        }
        return n
    }

    private fun buildStudentEntry(
        academyCode: String,
        academyDisplay: String,
        studentCode: String,
        studentNameByCode: Map<String, String>,
    ): DownloadedPackageEntry? {
        // Returning null lets the callers' mapNotNull drop folders without a downloaded package,
        // as well as the user-import preview student.
        if (!packageRepo.isPackageDownloaded(academyCode, studentCode)) return null
        if (academyCode == UserImportAcademy.CODE && studentCode == UserImportAcademy.PREVIEW_STUDENT_CODE) return null

        // A datafrom.json file in the package folder marks the special layout. Any exception while
        // resolving the folder counts as not special.
        val hasSpecial = runCatching {
            File(packageRepo.localPackageDirectory(academyCode, studentCode), "datafrom.json").isFile
        }.getOrDefault(false)

        // User-import names come from the local store, and all others from the student-list cache.
        // Both fall back to the student code.
        val displayName = if (academyCode == UserImportAcademy.CODE) {
            userImportNames[studentCode] ?: studentCode
        } else {
            studentNameByCode[studentCode] ?: studentCode
        }
        // The avatar path is set only when the PNG exists as a regular file.
        val avatar = packageRepo.localAvatarPng(academyCode, studentCode).takeIf { it.isFile }

        return DownloadedPackageEntry(
            academyCode = academyCode,
            studentCode = studentCode,
            displayName = displayName,
            academyDisplayName = academyDisplay,
            isSpecialLayout = hasSpecial,
            localAvatarPath = avatar?.absolutePath,
        )
    }

    private fun studentNamesForAcademy(academyCode: String): Map<String, String> {
        return studentNamesByAcademy.getOrPut(academyCode) { loadStudentNameMap(academyCode) }
    }

    private fun collectSpecialLines(doc: VoiceSpecialConfigDocument): List<VoiceLineDto> {
        // A line with blank text is labelled with its group name, else the group text, else its
        // own file name. For example, an empty group name with text "Lobby" gives "Lobby". Lines
        // with a blank file name are dropped after labelling.
        return doc.groups.orEmpty().flatMap { group ->
            group.lines.orEmpty().map { line ->
                if (line.text.isNotBlank()) line else line.copy(text = group.name.ifBlank { group.text.ifBlank { line.file } })
            }
        }.filter { it.file.isNotBlank() }
    }

    private fun loadAcademyInfoMap(): Map<String, AcademyCacheInfo> {
        val list = academyRepository.readCachedAcademyList()
        // Logos are passed through ApiConstants.absoluteUrl. If two academies share a code, the
        // later one in the list wins.
        return list.associate { a ->
            a.code to AcademyCacheInfo(a.name, ApiConstants.absoluteUrl(a.logo))
        }
    }

    private fun loadAcademyNameFromStudentCache(academyCode: String): String? {
        // The file name must match the one in loadStudentNameMap: "student_list_" followed by the
        // lowercase SHA-256 hex of the academy code.
        val f = File(appContext.filesDir, "student_list_${sha256Hex(academyCode)}.json")
        if (!f.isFile) return null
        // An unreadable or unparsable file gives null, so the caller moves on to the fixed
        // fallback label.
        return runCatching {
            gson.fromJson(f.readText(), StudentListResponse::class.java).academy?.name
        }.getOrNull()
    }

    private fun loadStudentNameMap(academyCode: String): Map<String, String> {
        val f = File(appContext.filesDir, "student_list_${sha256Hex(academyCode)}.json")
        if (!f.isFile) return emptyMap()
        return runCatching {
            val dto = gson.fromJson(f.readText(), StudentListResponse::class.java)
            // Duplicate student codes keep the last name. Any read or parse failure gives an empty
            // map, so entries show raw codes.
            dto.list.orEmpty().associate { it.code to it.name }
        }.getOrElse { emptyMap() }
    }

    private fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // Each byte is formatted as two lowercase hex digits, so the 32-byte digest yields 64
        // characters.
        return digest.joinToString("") { b -> "%02x".format(b) }
    }
}
