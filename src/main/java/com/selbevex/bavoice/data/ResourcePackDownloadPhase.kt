/*
 * Each ResourcePackDownloadTask stores exactly one of these values in its phase field.
 */
package com.selbevex.bavoice.data

/**
 * 后台下载任务的生命周期阶段。
 */
enum class ResourcePackDownloadPhase {
    Queued,
    Downloading,
    Paused,
    Completed,
    Failed,
    Cancelled
}
