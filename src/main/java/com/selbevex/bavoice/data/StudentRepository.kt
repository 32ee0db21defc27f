/*
 * Loads an academy's student list from a remote API and caches the raw JSON in app-private
 * storage, keyed by a SHA-256 hash of the academy code. loadStudents first fetches the academy's
 * students_version and reuses the cache only when it matches. Otherwise it downloads the list and
 * overwrites the cache, and it falls back to any usable cache when anything in that path throws.
 * For the user-import academy, every result is merged with students from a local store and from
 * package folders found on external storage.
 */
package com.selbevex.bavoice.data

import android.content.Context
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.StudentDto
import com.selbevex.bavoice.data.model.StudentListResponse
import com.selbevex.bavoice.data.model.VersionsResponse
import com.selbevex.bavoice.network.OkHttpProvider
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class StudentRepository(context: Context) {

    private val appContext = context.applicationContext
    private val gson = Gson()

    /**
     * The hex digest keeps file names filesystem-safe for any academy code and always 64
     * characters long.
     */
    private fun cacheFile(academyCode: String): File {
        val hash = sha256Hex(academyCode)
        return File(appContext.filesDir, "student_list_$hash.json")
    }

    private fun sha256Hex(text: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(text.toByteArray(StandardCharsets.UTF_8))
        // Each byte becomes exactly two lowercase hex digits, so 32 digest bytes give 64
        // characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * This is form encoding, so "a b/c" becomes "a+b%2Fc" inside the path segment.
     */
    private fun encodeParam(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

    private fun academyVersionsUrl(academyCode: String): String {
        val c = encodeParam(academyCode)
        return "https://api.school-voice.example/api/app/academies/$c?page=1&page_size=20&order=asc"
    }

    private fun studentListUrl(academyCode: String): String {
        val c = encodeParam(academyCode)
        return "https://api.school-voice.example/api/app/academies/$c/students?page=1&page_size=200&order=asc"
    }

    /**
     * Returns null when the file is missing, fails to parse, has ok=false or has an empty list, so
     * callers can treat null as "nothing cached".
     */
    fun readCachedStudents(academyCode: String): StudentListData? {
        val cached = readCached(academyCode) ?: return null
        if (!cached.ok) return null
        val list = cached.list.orEmpty()
        if (list.isEmpty()) return null
        return mergeUserImportIfNeeded(
            academyCode,
            StudentListData(
                students = list,
                academyDisplayName = cached.academy?.name,
            ),
        )
    }

    /**
     * Any read or parse error is swallowed and yields null.
     */
    private fun readCached(academyCode: String): StudentListResponse? {
        val f = cacheFile(academyCode)
        if (!f.exists()) return null
        return runCatching {
            gson.fromJson(f.readText(), StudentListResponse::class.java)
        }.getOrNull()
    }

    /**
     * Stores the unmerged server JSON, so user-import entries are merged again on each read, not
     * persisted here.
     */
    private fun saveCache(academyCode: String, rawJson: String) {
        cacheFile(academyCode).writeText(rawJson)
    }

    /**
     * 仅当 students_version 与本地缓存相同时使用缓存；否则拉取学员列表并写回缓存。
     * 请求失败时回退到本地缓存。
     */
    suspend fun loadStudents(academyCode: String): Result<StudentListData> = withContext(Dispatchers.IO) {
        try {
            val vReq = Request.Builder().url(academyVersionsUrl(academyCode)).get().build()
            // The call blocks, which is why the whole body runs on Dispatchers.IO; use closes the
            // response even when the code check throws.
            val vJson = OkHttpProvider.client.newCall(vReq).execute().use { r ->
                if (!r.isSuccessful) throw IllegalStateException("versions HTTP ${r.code}")
                r.body?.string().orEmpty()
            }
            val versions = gson.fromJson(vJson, VersionsResponse::class.java)
            if (!versions.ok) throw IllegalStateException("versions ok=false")
            val remoteStudentsVer = versions.data?.studentsVersion
                ?: throw IllegalStateException("missing students_version")

            val cached = readCached(academyCode)
            // Takes academy.studentsVersion when the cache has ok=true and that field is set;
            // otherwise falls back to the cached academyVersion.
            val cachedStudentsVer = cached?.takeIf { it.ok }?.academy?.studentsVersion ?: cached?.academyVersion

            // A matching version with an empty cached list does not return here and falls through
            // to a fresh download.
            if (cachedStudentsVer != null && cachedStudentsVer == remoteStudentsVer) {
                val list = cached?.list.orEmpty()
                val name = cached?.academy?.name
                if (list.isNotEmpty()) {
                    return@withContext Result.success(
                        mergeUserImportIfNeeded(
                            academyCode,
                            StudentListData(
                                students = list,
                                academyDisplayName = name,
                            ),
                        ),
                    )
                }
            }

            val sReq = Request.Builder().url(studentListUrl(academyCode)).get().build()
            val sJson = OkHttpProvider.client.newCall(sReq).execute().use { r ->
                if (!r.isSuccessful) throw IllegalStateException("student list HTTP ${r.code}")
                r.body?.string().orEmpty()
            }
            val parsed = gson.fromJson(sJson, StudentListResponse::class.java)
            if (!parsed.ok) throw IllegalStateException("student list ok=false")
            // Saved only after ok is checked, so a rejected response never replaces a good cache.
            saveCache(academyCode, sJson)
            Result.success(
                mergeUserImportIfNeeded(
                    academyCode,
                    StudentListData(
                        students = parsed.list.orEmpty(),
                        academyDisplayName = parsed.academy?.name,
                    ),
                ),
            )
        } catch (e: Exception) {
            // Reached for HTTP errors, ok=false, a missing version or an I/O failure; a cache is
            // used only if ok and non-empty, otherwise the original exception is returned.
            val c = readCached(academyCode)?.takeIf { it.ok }
            val list = c?.list?.takeIf { it.isNotEmpty() }
            if (list != null) {
                Result.success(
                    mergeUserImportIfNeeded(
                        academyCode,
                        StudentListData(
                            students = list,
                            academyDisplayName = c?.academy?.name,
                        ),
                    ),
                )
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Only the user-import academy gets merged; other academy codes pass through unchanged.
     */
    private fun mergeUserImportIfNeeded(academyCode: String, data: StudentListData): StudentListData {
        if (academyCode != UserImportAcademy.CODE) return data
        return data.copy(students = mergeUserImportStudents(data.students))
    }

    /**
     * Precedence is API entries first, then local store entries, then disk orphans, each skipping
     * codes already seen.
     */
    private fun mergeUserImportStudents(api: List<StudentDto>): List<StudentDto> {
        val seen = api.mapTo(mutableSetOf()) { it.code }
        val out = api.toMutableList()

        for (e in UserImportLocalStudentStore.read(appContext)) {
            if (e.code == UserImportAcademy.PREVIEW_STUDENT_CODE) continue
            if (e.code in seen) continue
            seen.add(e.code)
            out.add(UserImportLocalStudentStore.toStudentDto(e))
        }
        for (s in discoverUserimportPackageOrphans()) {
            if (s.code in seen) continue
            seen.add(s.code)
            out.add(s)
        }
        // This pass also removes duplicates inside the API list itself: API codes [a, a, b] plus
        // local [b, c] give [a, a, b, c] before it and [a, b, c] after it.
        val deduped = mutableListOf<StudentDto>()
        val seenCodes = mutableSetOf<String>()
        for (s in out) {
            if (seenCodes.add(s.code)) {
                deduped.add(s)
            }
        }
        return deduped
    }

    /**
     * 从磁盘上的 Userimport 包目录恢复学员占位。
     */
    private fun discoverUserimportPackageOrphans(): List<StudentDto> {
        // getExternalFilesDir returns null when shared storage is unavailable, which yields no
        // orphans.
        val dataRoot = appContext.getExternalFilesDir(null) ?: return emptyList()
        val userimportRoot = File(dataRoot, "data${File.separator}${UserImportAcademy.CODE}")
        if (!userimportRoot.isDirectory) return emptyList()
        return userimportRoot.listFiles()?.asSequence()
            ?.filter { it.isDirectory }
            ?.mapNotNull { dir ->
                val name = dir.name
                // The preview folder is excluded here just as it is from the store entries.
                if (name == UserImportAcademy.PREVIEW_STUDENT_CODE) return@mapNotNull null
                val data = File(dir, "data.json")
                val datafrom = File(dir, "datafrom.json")
                // A folder counts only if it holds data.json or datafrom.json; its name serves as
                // both display name and code.
                if (!data.isFile && !datafrom.isFile) return@mapNotNull null
                val id = UserImportLocalStudentStore.syntheticNegativeId(name)
                StudentDto(
                    id = id,
                    name = name,
                    code = name,
                )
            }
            ?.toList()
            .orEmpty()
    }
}
