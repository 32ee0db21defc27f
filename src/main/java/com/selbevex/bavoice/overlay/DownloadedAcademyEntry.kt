package com.selbevex.bavoice.overlay

/**
 * 已下载的学园索引条目。
 */
data class DownloadedAcademyEntry(
    val code: String,
    val displayName: String,
    val downloadedStudentCount: Int,
    val logoUrl: String? = null,
)
