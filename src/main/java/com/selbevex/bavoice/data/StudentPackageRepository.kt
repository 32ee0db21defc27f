/*
 * All paths come from localPackageDirectory, which throws when external files are unavailable; the
 * boolean queries wrap it in runCatching and answer false instead. ensurePackage returns the
 * existing directory when either config file is present. Otherwise it looks up the student's
 * resource URL (the cached list first, then a network load), streams the zip to a temporary cache
 * file while reporting progress, and hands it to importZipIntoLocalPackage. That method unpacks
 * into a staging directory and swaps it in only after finding a config file. The temporary zip and
 * the staging directory are deleted in finally blocks, on success and on failure alike.
 */
package com.selbevex.bavoice.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.VoiceConfigDocument
import com.selbevex.bavoice.data.model.VoiceSpecialConfigDocument
import com.selbevex.bavoice.network.OkHttpProvider
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 学员语音包：从学员的 resource_url 下载 zip，解压到 getExternalFilesDir(null)/data/<学院>/<学员>/，
 * 读取 data.json（普通）或 datafrom.json（特殊分组），并解析音频文件。
 */
class StudentPackageRepository(context: Context) {

    private val appContext = context.applicationContext
    private val gson = Gson()

    /** 包根目录；外部存储不可用时抛出 "external_files_unavailable"。 */
    fun localPackageDirectory(academyCode: String, studentCode: String): File {
        val root = appContext.getExternalFilesDir(null)
            ?: throw IllegalStateException("external_files_unavailable")
        // Only the path is built; nothing is created on disk here.
        return File(root, "data${File.separator}$academyCode${File.separator}$studentCode")
    }

    /** 已下载：目录中存在 data.json 或 datafrom.json。 */
    fun isPackageDownloaded(academyCode: String, studentCode: String): Boolean = runCatching {
        // Any exception, including unavailable external storage, reads as not downloaded.
        val dir = localPackageDirectory(academyCode, studentCode)
        File(dir, DATA_JSON).isFile || File(dir, DATAFROM_JSON).isFile
    }.getOrDefault(false)

    /** 头像：Avatar.png，或目录中第一个 Avatar*.png。 */
    fun localAvatarPng(academyCode: String, studentCode: String): File {
        val dir = localPackageDirectory(academyCode, studentCode)
        val exact = File(dir, "Avatar.png")
        if (exact.isFile) return exact
        // listFiles order is not specified, so when several Avatar*.png files exist, which one is
        // returned is not fixed; with no match the exact Avatar.png path is returned even though
        // it does not exist, so callers must check isFile.
        return dir.listFiles()?.firstOrNull { it.isFile && AVATAR_REGEX.matches(it.name) } ?: exact
    }

    /**
     * Only datafrom.json is checked, so a package that holds both config files counts as special.
     */
    fun hasSpecialVoiceConfig(academyCode: String, studentCode: String): Boolean = runCatching {
        File(localPackageDirectory(academyCode, studentCode), DATAFROM_JSON).isFile
    }.getOrDefault(false)

    /**
     * Failures come back as Result.failure: missing_data_json when the file is absent, or a parse
     * message when Gson fails or gives null.
     */
    fun loadVoiceConfig(academyCode: String, studentCode: String): Result<VoiceConfigDocument> = runCatching {
        val f = File(localPackageDirectory(academyCode, studentCode), DATA_JSON)
        if (!f.isFile) throw IllegalStateException("missing_data_json")
        parseJson(f, VoiceConfigDocument::class.java) ?: throw IllegalStateException("data.json 解析失败")
    }

    fun loadVoiceSpecialConfig(academyCode: String, studentCode: String): Result<VoiceSpecialConfigDocument> = runCatching {
        val f = File(localPackageDirectory(academyCode, studentCode), DATAFROM_JSON)
        if (!f.isFile) throw IllegalStateException("missing_datafrom_json")
        parseJson(f, VoiceSpecialConfigDocument::class.java) ?: throw IllegalStateException("datafrom.json 解析失败")
    }

    private fun <T> parseJson(f: File, type: Class<T>): T? =
        runCatching { gson.fromJson(f.readText().trim(), type) }.getOrNull()

    /** 台词的 file 先按相对路径找，找不到再按文件名找。 */
    fun resolveAudioFile(root: File, file: String): File {
        // Backslashes become slashes and leading slashes are dropped, so \voice\a.mp3 and
        // /voice/a.mp3 both resolve to root/voice/a.mp3.
        val ref = file.replace('\\', '/').trim().trimStart('/')
        val direct = File(root, ref)
        if (direct.isFile) return direct
        val byName = File(root, ref.substringAfterLast('/'))
        // When neither path exists the direct one is returned, so the caller must check isFile.
        return if (byName.isFile) byName else direct
    }

    /**
     * 本地已有包时直接返回目录；否则从学员的资源地址下载并解压。
     * onProgress(已下载, 总大小)，总大小 <= 0 表示未知。
     */
    suspend fun ensurePackage(
        academyCode: String,
        studentCode: String,
        onProgress: (Long, Long) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val dir = localPackageDirectory(academyCode, studentCode)
            // The check runs before any network access, so a package that is already downloaded is
            // never refreshed here.
            if (isPackageDownloaded(academyCode, studentCode)) return@runCatching dir
            // absoluteUrl joins a relative resource path to the API base URL; a blank or missing
            // one gives null, which fails with the no-resource-pack error.
            val url = ApiConstants.absoluteUrl(findResourceUrl(academyCode, studentCode))
                ?: throw IllegalStateException("该学员暂无资源包")
            // Each call gets a fresh temp file name in the cache directory.
            val tmp = File(appContext.cacheDir, "student_pack_${System.nanoTime()}.zip")
            try {
                download(url, tmp, onProgress)
                importZipIntoLocalPackage(tmp, academyCode, studentCode)
            } finally {
                tmp.delete()
            }
            dir
        }
    }

    private suspend fun findResourceUrl(academyCode: String, studentCode: String): String? {
        // The cached student list is used only if it contains this student; otherwise the list is
        // loaded from the network, and a failed load is rethrown into ensurePackage's Result.
        val students = StudentRepository(appContext).run {
            readCachedStudents(academyCode)?.students?.takeIf { list -> list.any { it.code == studentCode } }
                ?: loadStudents(academyCode).getOrThrow().students
        }
        val student = students.firstOrNull { it.code == studentCode } ?: return null
        // resource_url wins when it is not blank; resourcePackage is the fallback and may itself
        // be null.
        return student.resourceUrl?.takeIf { it.isNotBlank() } ?: student.resourcePackage
    }

    private fun download(url: String, dest: File, onProgress: (Long, Long) -> Unit) {
        val req = Request.Builder().url(url).get().build()
        OkHttpProvider.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("下载失败：HTTP ${r.code}")
            val body = r.body ?: throw IOException("下载失败：空响应")
            // contentLength is -1 when the server sends no length, and onProgress receives that as
            // an unknown total.
            val total = body.contentLength()
            var done = 0L
            // Reporting 0 first lets a caller show that the download has started before any bytes
            // arrive; after that the callback fires once per read of up to 64 KiB.
            onProgress(0L, total)
            body.byteStream().use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        onProgress(done, total)
                    }
                }
            }
        }
    }

    /**
     * 把 zip 解压为 data/<academy>/<dirId>/（替换已有目录）。zip 内若所有条目共用一个顶层目录，则去掉该层。
     */
    fun importZipIntoLocalPackage(zip: File, academy: String, dirId: String) {
        val target = localPackageDirectory(academy, dirId)
        // Staging sits next to the target so the final renameTo stays within one directory tree;
        // its name starts with a dot and ends in .unpacking, so it never equals dirId itself.
        val staging = File(target.parentFile, ".$dirId.unpacking")
        staging.deleteRecursively()
        staging.mkdirs()
        try {
            ZipFile(zip).use { zf ->
                val entries = zf.entries().toList()
                val names = entries.map { it.name.replace('\\', '/') }.filter { it.isNotBlank() }
                // E.g. the entries pack/data.json and pack/a.mp3 give topDir pack, so their files
                // land directly in the package root.
                val topDir = commonTopDir(names)
                val stagingPath = staging.canonicalPath + File.separator
                for (entry in entries) {
                    var name = entry.name.replace('\\', '/')
                    if (topDir != null) name = name.removePrefix("$topDir/")
                    // After stripping, the wrapper folder's own entry pack/ becomes empty and is
                    // skipped here.
                    if (name.isBlank()) continue
                    val out = File(staging, name)
                    // Canonical paths catch entries such as ../x that would land outside staging;
                    // any such entry fails the whole import.
                    if (!out.canonicalPath.startsWith(stagingPath)) throw IOException("非法路径：${entry.name}")
                    if (entry.isDirectory) {
                        out.mkdirs()
                        continue
                    }
                    out.parentFile?.mkdirs()
                    zf.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
            // Validation happens before the old package is touched, so a zip with no config file
            // leaves the existing directory as it was.
            if (!File(staging, DATA_JSON).isFile && !File(staging, DATAFROM_JSON).isFile) {
                throw IOException("缺少 data.json（或 datafrom.json）")
            }
            target.deleteRecursively()
            // renameTo reports failure by returning false rather than by throwing, so the false is
            // turned into an IOException.
            if (!staging.renameTo(target)) throw IOException("无法写入包目录")
        } finally {
            // After a successful rename staging no longer exists, so this only cleans up after a
            // failure.
            staging.deleteRecursively()
        }
    }

    private fun commonTopDir(names: List<String>): String? {
        // A config file at the zip root, matched ignoring case, means there is no wrapper folder
        // to strip.
        if (names.any { it.equals(DATA_JSON, true) || it.equals(DATAFROM_JSON, true) }) return null
        // The candidate comes from the first name only; a first entry with no slash, such as
        // readme.txt, means there is no common folder.
        val one = names.firstOrNull()?.substringBefore('/', "")?.takeIf { it.isNotBlank() } ?: return null
        // Every entry, the folder entry pack/ included, must start with pack/ for the prefix to be
        // removed.
        return one.takeIf { names.all { n -> n.startsWith("$one/") } }
    }

    fun deleteLocalPackageDirectory(academyCode: String, studentCode: String) {
        val dir = localPackageDirectory(academyCode, studentCode)
        // A directory that does not exist counts as deleted; a partial delete throws.
        if (dir.exists() && !dir.deleteRecursively()) throw IOException("删除失败：${dir.absolutePath}")
    }

    /**
     * 特殊包：由 background.png 生成缩小后的 background_optimized.webp。返回是否写入了新文件。
     */
    fun ensureOptimizedSpecialBackground(academyCode: String, studentCode: String): Boolean = runCatching {
        val dir = localPackageDirectory(academyCode, studentCode)
        val src = File(dir, "background.png")
        val out = File(dir, OPTIMIZED_BACKGROUND)
        // Work is skipped when there is no background or the webp is at least as new as the png,
        // so repeated calls cost only two file checks.
        if (!src.isFile || (out.isFile && out.lastModified() >= src.lastModified())) return@runCatching false
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the image size without allocating pixels.
        BitmapFactory.decodeFile(src.absolutePath, bounds)
        var sample = 1
        // sample doubles while the halved edge still reaches 1920: a 5000 px edge gives 2500 >=
        // 1920, so sample becomes 2; then 1250 < 1920 stops the loop, and the image is decoded at
        // 2500 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_BACKGROUND_EDGE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(src.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return@runCatching false
        // Writing to a .tmp file and renaming it means the webp path never holds a half-written
        // file.
        val tmp = File(dir, "$OPTIMIZED_BACKGROUND.tmp")
        @Suppress("DEPRECATION")
        val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
        val written = tmp.outputStream().use { bitmap.compress(format, 85, it) }
        bitmap.recycle()
        // Returns true only when both the compression and the rename succeed; any exception gives
        // false.
        written && tmp.renameTo(out)
    }.getOrDefault(false)

    private companion object {
        const val DATA_JSON = "data.json"
        const val DATAFROM_JSON = "datafrom.json"
        const val OPTIMIZED_BACKGROUND = "background_optimized.webp"
        // This is the bound for the sampling loop, not a hard cap: power-of-two sampling leaves
        // the decoded long edge below 3840 px.
        const val MAX_BACKGROUND_EDGE = 1920
        val AVATAR_REGEX = Regex("^Avatar.*\\.png$", RegexOption.IGNORE_CASE)
    }
}
