/*
 * Builds export destinations under the shared DCIM/BAvoice folder and picks an audio MIME type
 * from a file extension.
 */
package com.selbevex.bavoice.ui.student

import android.content.Context
import android.os.Environment
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

/** 导出到共享存储的位置：外部存储/DCIM/BAvoice/{ROOT_DIR_NAME}/{学生}/。 */
internal object AppStoragePaths {
    const val ROOT_DIR_NAME = "导出资源"
    const val SUBDIR_EXPORTED_RESOURCES = ROOT_DIR_NAME

    /** 新建（覆盖同名）音频文件并返回它；调用方写入内容。 */
    @Suppress("UNUSED_PARAMETER")
    fun createNewAudioFile(context: Context, subdir: String, baseName: String, fileName: String, mimeType: String): File {
        val root = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "BAvoice")
        // For example, subdir "X", baseName "Stu" and fileName "a.mp3" give
        // DCIM/BAvoice/X/Stu/a.mp3.
        val dest = File(root, subdir + File.separator + baseName + File.separator + fileName)
        dest.parentFile?.mkdirs()
        // Deleting first makes createNewFile leave an empty file in place of any older one.
        if (dest.exists()) dest.delete()
        dest.createNewFile()
        return dest
    }
}

internal fun audioMimeTypeForExtension(ext: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase(Locale.ROOT)) ?: "audio/*"
