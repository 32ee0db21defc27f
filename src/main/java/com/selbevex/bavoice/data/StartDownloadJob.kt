package com.selbevex.bavoice.data

import com.selbevex.bavoice.network.NetworkFault
import java.util.concurrent.CancellationException

internal suspend fun ResourcePackDownloadManager.startDownloadJob(taskId: String, packId: Int, packName: String, fallbackBaseName: String, downloadAuth: ResourcePackDownloadAuth) {
        try {
            // Fresh start: offset 0 and no temp file passed.
            runDownloadLoop(
                taskId = taskId,
                packId = packId,
                packName = packName,
                safeBaseName = fallbackBaseName,
                resumeFrom = 0L,
                tempFile = null,
                downloadAuth = downloadAuth
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation is never recorded as Failed.
            throw e
        } catch (e: Exception) {
            updateTask(taskId) {
                it.copy(
                    phase = ResourcePackDownloadPhase.Failed,
                    errorMessage = NetworkFault.userMessage(appContext, e)
                )
            }
            // Uses the task state after updateTask, so the record keeps the Failed phase.
            _tasks.value.find { it.taskId == taskId }?.let { upsertIncompleteFromTask(it) }
        } finally {
            jobs.remove(taskId)
            calls.remove(taskId)
        }
    }
