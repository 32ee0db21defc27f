/*
 * Turns a local ZIP path into a FileProvider content URI and wraps it in an ACTION_VIEW intent for
 * another app; a missing path or a directory gives null.
 */
package com.selbevex.bavoice.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * 为本地 .zip 文件构建外部 VIEW Intent（FileProvider URI）。
 */
object ZipOpenIntentHelper {

    fun zipPathToContentUri(context: Context, zipPath: String): Uri? {
        val file = File(zipPath)
        if (!file.exists() || !file.isFile) return null
        // getUriForFile throws if the file lies outside the paths configured for this authority.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }

    fun createViewZipIntent(context: Context, zipPath: String): Intent? {
        val uri = zipPathToContentUri(context, zipPath) ?: return null
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/zip")
            // The read grant lets the receiving app open the URI; NEW_TASK allows starting it from
            // a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
