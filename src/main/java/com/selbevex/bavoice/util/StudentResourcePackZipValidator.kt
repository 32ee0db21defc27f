/*
 * Pre-checks a resource-pack ZIP, given as a URI, before it is accepted. validate reads every
 * entry once: it records normalized paths and bare file names, keeps the bytes of data.json or
 * datafrom.json, and copies the first Avatar*.png into the cache directory. After the stream
 * closes, it may strip a shared top folder from the recorded names and parses whichever JSON
 * documents were found with Gson. It then checks that each referenced audio file and the required
 * portrait or background image exist. The first failed check returns ok=false, while unsafe entry
 * names or oversized JSON throw instead.
 */
package com.selbevex.bavoice.util

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.VoiceConfigDocument
import com.selbevex.bavoice.data.model.VoiceSpecialConfigDocument
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.zip.ZipInputStream

object StudentResourcePackZipValidator {
    private val gson = Gson()

    /**
     * Result of validate: message is set on most failures and is null on success, and avatarUri is
     * set only when ok is true.
     */
    data class ValidationResult(
        val ok: Boolean,
        val message: String? = null,
        /**
         * 从 ZIP 中提取的临时头像文件（File）URI。
         */
        val avatarUri: Uri? = null
    )

    /**
     * 对资源包 ZIP 做一轮预校验。
     * 不通过则返回 message 说明原因。
     */
    fun validate(context: Context, zipUri: Uri): ValidationResult {
        val appContext = context.applicationContext
        val resolver = appContext.contentResolver

        // entryNames keeps every non-blank name, directories included, and is used only to detect
        // a common top folder; entrySet holds file paths plus their base names for later lookups.
        val entryNames = ArrayList<String>()
        val entrySet = LinkedHashSet<String>()

        var dataJsonBytes: ByteArray? = null
        var datafromJsonBytes: ByteArray? = null
        var avatarFile: File? = null

        resolver.openInputStream(zipUri)?.use { inputStream ->
            ZipInputStream(inputStream.buffered()).use { zis ->
                while (true) {
                    val entry = zis.nextEntry ?: break
                    val rawName = entry.name
                    val normalized = validateNormalizeZipName(rawName)
                    if (normalized.isNotBlank()) entryNames.add(normalized)

                    if (!entry.isDirectory && normalized.isNotBlank()) {
                        entrySet.add(normalized)
                        // Adding the base name lets a reference such as "a.ogg" match
                        // "pack/voice/a.ogg" at any depth.
                        val fileName = normalized.substringAfterLast('/')
                        entrySet.add(fileName)

                        // Extraction consumes this entry's bytes, so the when below reads nothing
                        // more from it; an Avatar*.png name can never equal either JSON name, so
                        // no JSON is lost.
                        if (avatarFile == null && fileName.matches(Regex("^Avatar.*\\.png$", RegexOption.IGNORE_CASE))) {
                            avatarFile = extractEntryToTempFile(appContext, zis, "pack_avatar_", ".png")
                        }

                        when {
                            fileName.equals("data.json", ignoreCase = true) -> {
                                // If several entries are named data.json, the last one in the
                                // archive wins.
                                dataJsonBytes = readCurrentEntryBytes(zis, maxBytes = 1_500_000)
                            }
                            fileName.equals("datafrom.json", ignoreCase = true) -> {
                                datafromJsonBytes = readCurrentEntryBytes(zis, maxBytes = 1_500_000)
                            }
                        }
                    }
                    zis.closeEntry()
                }
            }
        } ?: return ValidationResult(false, "无法读取压缩包")

        if (entryNames.isEmpty()) {
            return ValidationResult(false, "压缩包是空的")
        }

        // 兼容：如果 zip 里在每个文件前多包了一层顶层目录（例如 pack/Avatar.png 或 Any/xxx/data.json），
        // 这里尝试“去掉公共顶层目录”后做匹配，避免误报缺少头像/音频。
        val topDir = guessCommonTopDir(entryNames)
        // Example: entries "pack/", "pack/Avatar.png" and "pack/data.json" give topDir "pack", so
        // "pack/data.json" becomes "data.json", while base names such as "Avatar.png" stay
        // unchanged.
        if (topDir != null) {
            val strippedEntrySet = LinkedHashSet<String>()
            entrySet.forEach { path -> strippedEntrySet.add(stripTopDir(path, topDir)) }
            entrySet.clear()
            entrySet.addAll(strippedEntrySet)
        }

        // 1) data.json 或 datafrom.json 必须存在（不能都为空）
        if (dataJsonBytes == null && datafromJsonBytes == null) {
            return ValidationResult(false, "缺少 data.json（或 datafrom.json）")
        }

        // 2) 头像
        if (avatarFile == null) return ValidationResult(false, "缺少 Avatar.png（头像）")

        // 3) JSON 结构与音频存在性（文件名引用），并依据类型检查立绘/特殊背景
        val voiceDoc = dataJsonBytes?.let { parseVoiceConfig(it) }
        val specialDoc = datafromJsonBytes?.let { parseSpecialConfig(it) }
        if (voiceDoc == null && specialDoc == null) {
            return ValidationResult(false, "data.json / datafrom.json 解析失败")
        }

        // 提取所有引用的音频文件名
        val referencedFiles = LinkedHashSet<String>()
        if (voiceDoc != null) {
            val lines = voiceDoc.lines ?: emptyList()
            if (lines.isEmpty()) return ValidationResult(false, "data.json 内没有台词数据（data 为空）")
            lines.forEachIndexed { index, line ->
                val f = line.file.trim()
                val t = line.text.trim()
                // index + 1 makes the reported entry number 1-based.
                if (f.isBlank()) return ValidationResult(false, "data.json 第 ${index + 1}")
                if (t.isBlank()) return ValidationResult(false, "data.json 第 ${index + 1}")
                referencedFiles.add(f)
            }
        }
        if (specialDoc != null) {
            val groups = specialDoc.groups ?: emptyList()
            if (groups.isEmpty()) return ValidationResult(false, "datafrom.json 内没有分组数据（data 为空）")
            groups.forEachIndexed { gi, g ->
                val groupName = g.name.trim()
                if (groupName.isBlank()) return ValidationResult(false, "datafrom.json 第 ${gi + 1}")
                val lines = g.lines ?: emptyList()
                if (lines.isEmpty()) return ValidationResult(false, "$groupName」内没有台词数据")
                lines.forEachIndexed { li, line ->
                    val f = line.file.trim()
                    val t = line.text.trim()
                    if (f.isBlank()) return ValidationResult(false, "$groupName${li + 1}")
                    if (t.isBlank()) return ValidationResult(false, "$groupName${li + 1}")
                    referencedFiles.add(f)
                }
            }
        }

        // Backslashes are turned into slashes to match the normalized entry names, and the
        // base-name fallback means only the file name must exist somewhere in the archive.
        referencedFiles.forEach { rawRef ->
            val ref = rawRef.replace('\\', '/').trim()
            val baseName = ref.substringAfterLast('/')
            val exists = entrySet.contains(ref) || entrySet.contains(baseName)
            if (!exists) return ValidationResult(false, "缺少音频文件：$rawRef")
        }

        // 4) 立绘/特殊背景：datafrom 存在时要求 background.png 或 background_optimized.webp，否则要求 Student*.png
        if (specialDoc != null) {
            val hasBg = entrySet.any { it.equals("background.png", ignoreCase = true) }
            val hasBgOpt = entrySet.any { it.equals("background_optimized.webp", ignoreCase = true) }
            if (!hasBg && !hasBgOpt) return ValidationResult(false)
        } else {
            val hasStudent = entrySet.any { it.matches(Regex("^Student.*\\.png$", RegexOption.IGNORE_CASE)) }
            if (!hasStudent) return ValidationResult(false)
        }

        val detectedAvatarUri = avatarFile?.let { Uri.fromFile(it) }
        return ValidationResult(true, null, detectedAvatarUri)
    }

    // ===== 内部工具 =====

    private fun validateNormalizeZipName(name: String): String {
        val normalized = name.replace('\\', '/').trim()
        if (normalized.isBlank()) return ""
        // 拒绝危险路径
        if (normalized.contains("../") || normalized.startsWith("..") || normalized.contains("/..")) {
            throw IllegalStateException("$name")
        }
        return normalized
    }

    private fun parseVoiceConfig(bytes: ByteArray): VoiceConfigDocument? {
        return try {
            val text = String(bytes, StandardCharsets.UTF_8).trim()
            // Blank text, malformed JSON or any Throwable while parsing gives null.
            if (text.isBlank()) null else gson.fromJson(text, VoiceConfigDocument::class.java)
        } catch (_: Throwable) {
            null
        }
    }

    private fun parseSpecialConfig(bytes: ByteArray): VoiceSpecialConfigDocument? {
        return try {
            val text = String(bytes, StandardCharsets.UTF_8).trim()
            if (text.isBlank()) null else gson.fromJson(text, VoiceSpecialConfigDocument::class.java)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Reads only the current entry, since ZipInputStream.read returns -1 at its end; the total is
     * checked before writing, so exactly 1_500_000 bytes pass but 1_500_001 throw.
     */
    private fun readCurrentEntryBytes(zis: ZipInputStream, maxBytes: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        var total = 0
        while (true) {
            val n = zis.read(buf)
            if (n <= 0) break
            total += n
            if (total > maxBytes) throw IllegalStateException("JSON 文件过大，疑似非资源包")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * Copies the rest of the current entry into a new, uniquely named cache file and leaves the
     * ZipInputStream open for the caller.
     */
    private fun extractEntryToTempFile(
        appContext: Context,
        zis: ZipInputStream,
        prefix: String,
        suffix: String
    ): File {
        val out = File.createTempFile(prefix, suffix, appContext.cacheDir)
        out.outputStream().use { os ->
            val buf = ByteArray(8 * 1024)
            while (true) {
                val n = zis.read(buf)
                if (n <= 0) break
                os.write(buf, 0, n)
            }
        }
        return out
    }

    /**
     * Returns the first non-blank leading segment only if every name, directories included, starts
     * with that segment plus a slash; any root-level file makes this fail.
     */
    private fun guessCommonTopDir(names: List<String>): String? {
        val tops = names.map { it.substringBefore('/', missingDelimiterValue = "") }
            .filter { it.isNotBlank() }
        if (tops.isEmpty()) return null
        val one = tops.first()
        if (one.isBlank()) return null
        // 如果每个条目都以 {one}/ 开头，则认为存在公共顶层目录
        val allHave = names.all { it.startsWith("$one/") }
        if (!allHave) return null
        // 根目录下存在 data.json/datafrom.json 时不视为有顶层目录
        val hasRootJson = names.any { it.equals("data.json", ignoreCase = true) || it.equals("datafrom.json", ignoreCase = true) }
        if (hasRootJson) return null
        return one
    }

    /**
     * Names without the prefix, such as bare base names, pass through unchanged.
     */
    private fun stripTopDir(name: String, topDir: String): String {
        val prefix = "$topDir/"
        return if (name.startsWith(prefix)) name.removePrefix(prefix) else name
    }
}
