/*
 * Snapshot of student package loading: busy flag, error message, ready directory and download byte
 * counts.
 */
package com.selbevex.bavoice.ui.student

import java.io.File

data class StudentPackageUiState(
    val loading: Boolean = true,
    val error: String? = null,
    // 准备就绪后的本地根目录
    val localDirectory: File? = null,
    // 下载进度（0..1）；总大小未知时为 null
    val downloadProgress: Float? = null,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = -1L
)
