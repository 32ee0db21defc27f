package com.selbevex.bavoice.overlay

/**
 * 浮层「学员」列表用的已下载条目。
 */
data class DownloadedPackageEntry(
    val academyCode: String,
    val studentCode: String,
    val displayName: String,
    val academyDisplayName: String,
    val isSpecialLayout: Boolean,
    /** 本地头像文件路径 */
    val localAvatarPath: String? = null,
)
