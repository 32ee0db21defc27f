/*
 * Keeps a JSON registry of locally imported codes in the app's files directory. Each mutation
 * reads the whole list, edits it in memory and rewrites the file. Reading treats a missing or
 * malformed file as an empty list. Entries are exposed as StudentDto rows whose ids are synthetic
 * negatives derived from the code.
 */
package com.selbevex.bavoice.data

import android.content.Context
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.StudentDto
import java.io.File

object UserImportLocalStudentStore {

    private val gson = Gson()

    private fun file(ctx: Context) = File(ctx.filesDir, "userimport_local_registry.json")

    fun read(ctx: Context): List<UserImportLocalEntry> {
        return runCatching {
            val f = file(ctx)
            // This returns from read directly, while parse failures or a null parse fall through
            // to the empty default.
            if (!f.isFile) return emptyList()
            val rf = gson.fromJson(f.readText(), RegistryFile::class.java)
            rf?.entries ?: emptyList()
        }.getOrDefault(emptyList())
    }

    fun remove(ctx: Context, code: String) {
        val next = read(ctx).filter { it.code != code }
        file(ctx).writeText(gson.toJson(RegistryFile(next)))
    }

    fun upsert(
        ctx: Context,
        code: String,
        displayName: String,
        kind: String,
        description: String = "",
        sourceStorePackId: Int? = null,
    ) {
        // The description is trimmed, and a blank value is stored as null.
        val desc = description.trim().takeIf { it.isNotBlank() }
        // Any old row for the code is dropped and the new one is appended, so an upsert moves that
        // code to the end of the list.
        val next = buildList {
            read(ctx)
                .filter { it.code != code }
                .forEach { add(it) }
            add(
                UserImportLocalEntry(
                    code = code,
                    displayName = displayName.ifBlank { code },
                    kind = kind,
                    description = desc,
                    sourceStorePackId = sourceStorePackId,
                ),
            )
        }
        file(ctx).writeText(gson.toJson(RegistryFile(next)))
    }

    /** 按论坛包 id 移除已导入的登记行，并返回被移除的 code 列表 */
    fun removeStoreImportsForPackId(ctx: Context, packId: Int): List<String> {
        val all = read(ctx)
        val hit = all.filter { it.sourceStorePackId == packId }
        if (hit.isEmpty()) return emptyList()
        // Any row with a hit code is removed, including a duplicate row for the same code that
        // lacks the pack id.
        val killCodes = hit.mapTo(mutableSetOf()) { it.code }
        val kept = all.filter { it.code !in killCodes }
        file(ctx).writeText(gson.toJson(RegistryFile(kept)))
        return hit.map { it.code }
    }

    fun toStudentDto(e: UserImportLocalEntry): StudentDto {
        val studentId = syntheticNegativeId(e.code)
        return StudentDto(
            studentId,
            0,
            e.displayName.ifBlank { e.code },
            e.code,
            null,
            e.description?.takeIf { it.isNotBlank() },
            null,
            null,
            null,
            null,
        )
    }

    fun syntheticNegativeId(code: String): Int {
        val h = code.hashCode()
        // abs(Int.MIN_VALUE) overflows and stays negative, so that one hash is mapped to 0.
        val pos = if (h == Int.MIN_VALUE) 0 else kotlin.math.abs(h)
        // Results lie in -1..-900000, and different codes can share an id. Example: a hash of
        // 1900005 gives 1900005 % 900000 = 100005, which becomes -100006.
        return -(1 + (pos % 900000))
    }
}
