/*
 * Persists the resumable, unfinished pack downloads as a versioned JSON list inside a store
 * directory, next to one partial file per pack. read gives an empty list when the file is missing,
 * unparsable or empty, so callers never see an error. write saves to a temporary file first and
 * then moves it over the real one.
 */
package com.selbevex.bavoice.data

import com.google.gson.Gson
import java.io.File

/**
 * 记录未完成下载的可续传文件名与 pack 信息。
 */
object ResourcePackIncompletePersistence {

    private const val FILE_NAME = "incomplete_downloads.json"
    private val gson = Gson()

    data class Item(
        val packId: Int,
        val taskId: String,
        val packName: String,
        val fallbackBaseName: String,
        val safeBaseName: String? = null,
        val totalBytes: Long? = null,
        val downloadAuth: String? = null
    )

    data class FileModel(
        val version: Int = 1,
        val items: List<Item> = emptyList()
    )

    /**
     * Names the partial file from the pack ID alone, so packId 7 gives "partial_7.part".
     */
    fun partialFile(storeDir: File, packId: Int): File = File(storeDir, "partial_$packId.part")

    fun read(storeDir: File): List<Item> {
        val f = File(storeDir, FILE_NAME)
        if (!f.isFile) return emptyList()
        return try {
            gson.fromJson(f.readText(), FileModel::class.java)?.items ?: emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun write(storeDir: File, items: List<Item>) {
        if (!storeDir.isDirectory) storeDir.mkdirs()
        val f = File(storeDir, FILE_NAME)
        val tmp = File(storeDir, ".$FILE_NAME.tmp")
        tmp.writeText(gson.toJson(FileModel(items = items)))
        // If the rename fails, the temporary file's content is copied over the target and the
        // temporary file is removed.
        if (!tmp.renameTo(f)) {
            tmp.copyTo(f, overwrite = true)
            tmp.delete()
        }
    }
}
