/*
 * Builds package directory names of the form base@tail. The base comes from a sanitized hint or
 * slug, and the tail is a UUID with its dashes removed, cut short. The whole name is capped at 96
 * characters.
 */
package com.selbevex.bavoice.data

import java.util.UUID

/** 生成导入资源包所用的目录名。 */
object UserImportPackageDir {

    private const val SEP = "@"
    private const val MAX_LEN = 96

    /** 论坛商店导入：`{包侧提示或p+id}@{短随机}`。 */
    fun newForStoreImport(packId: Int, packCodeHint: String?): String {
        val hint = sanitizeHint(packCodeHint)
        // With an empty hint, pack 7 gets the base "p7".
        val base = hint.ifEmpty { "p$packId" }.take(48)
        val tail = UUID.randomUUID().toString().replace("-", "").take(12)
        return clamp("$base$SEP$tail")
    }

    /** 用户自建：`{准码}@{短随机}`。 */
    fun newForUserCrafted(alnumSlug: String): String {
        // Non-alphanumerics are removed before truncating, and "pack" is used when nothing is
        // left.
        val base = alnumSlug.filterAsciiAlnum().take(48).ifEmpty { "pack" }
        val tail = UUID.randomUUID().toString().replace("-", "").take(10)
        return clamp("$base$SEP$tail")
    }

    private fun sanitizeHint(s: String?): String {
        val t = s.orEmpty().trim()
        // Only ASCII letters, digits, dot, underscore and hyphen are kept. Dots, underscores and
        // hyphens are then stripped from both ends.
        return t.replace(Regex("[^a-zA-Z0-9._-]"), "").trim('.', '_', '-')
    }

    private fun String.filterAsciiAlnum(): String = buildString {
        for (c in this@filterAsciiAlnum) {
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9') append(c)
        }
    }

    private fun clamp(s: String): String =
        if (s.length <= MAX_LEN) s else s.take(MAX_LEN)
}
