package com.selbevex.bavoice.data

import com.selbevex.bavoice.network.NetworkFault
import java.util.concurrent.CancellationException

internal suspend fun ResourcePackDownloadManager.resumeTaskJob(taskId: String, task: ResourcePackDownloadTask, fallback: String, resumeFrom: Long, temp: java.io.File) {
        try {
            runDownloadLoop(
                taskId = taskId,
                packId = task.packId,
                packName = task.packName,
                safeBaseName = fallback,
                resumeFrom = resumeFrom,
                tempFile = temp,
                downloadAuth = task.downloadAuth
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
            // Read after updateTask so the upserted record holds the Failed phase; skipped if the
            // task was removed.
            _tasks.value.find { it.taskId == taskId }?.let { upsertIncompleteFromTask(it) }
        } finally {
            // Cleared on every outcome.
            jobs.remove(taskId)
            calls.remove(taskId)
        }
    }
