package com.selbevex.bavoice.data

import java.io.File

/**
 * 一条资源包下载任务的可观察状态（进度、总大小、文件名等）。
 *
 * @param taskId 本地任务 ID。
 * @param packId 资源包 ID。
 * @param packName 资源包名称。
 * @param phase 当前下载阶段。
 * @param progress 下载进度。
 * @param receivedBytes 已接收字节数。
 * @param totalBytes 总字节数，未知为 null。
 * @param tempFile 续传用临时文件。
 * @param finalFile 完成后的最终文件。
 * @param safeBaseName 安全基名。
 * @param errorMessage 失败时的用户可读说明。
 * @param createdAt 任务创建时间。
 * @param showCompletionToast 是否在完成时弹出「下载完成」toast。
 */
data class ResourcePackDownloadTask(
    val taskId: String,
    val packId: Int,
    val packName: String,
    val phase: ResourcePackDownloadPhase,
    val progress: Float,
    val receivedBytes: Long,
    val totalBytes: Long?,
    val tempFile: File?,
    val finalFile: File?,
    val safeBaseName: String? = null,
    val errorMessage: String?,
    val createdAt: Long,
    val showCompletionToast: Boolean = true,
    val downloadAuth: ResourcePackDownloadAuth = ResourcePackDownloadAuth.ClientStore
)
