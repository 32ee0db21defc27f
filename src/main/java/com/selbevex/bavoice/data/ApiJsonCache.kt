/*
 * Stores and reads one raw response string as a file; every I/O error is swallowed, so a read
 * returns null and a write does nothing.
 */
package com.selbevex.bavoice.data

import android.content.Context
import java.io.File

/** One raw JSON response kept in filesDir/api_cache/<fileName>. */
class ApiJsonCache(context: Context, fileName: String) {
    private val file = File(File(context.applicationContext.filesDir, "api_cache"), fileName)

    fun readText(): String? = runCatching { file.takeIf { it.isFile }?.readText() }.getOrNull()

    fun writeText(text: String) {
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(text)
        }
    }
}
