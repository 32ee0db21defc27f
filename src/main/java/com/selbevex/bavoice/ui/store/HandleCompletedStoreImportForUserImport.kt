/*
 * Imports a completed store download into the user-import local package area, at most once per
 * task unless a reimport is forced. The task must be completed, have a final file, and pass the
 * zip check. The handled-task check holds storeImportLock only briefly, so the import itself runs
 * outside the lock. After the zip goes into a new directory, older directories for the same packId
 * are deleted and the student list entry is upserted. Only on success is the taskId recorded, both
 * in memory and in persisted storage, so a failed import can be retried later.
 */
package com.selbevex.bavoice.ui.store

import android.app.Application
import com.selbevex.bavoice.data.ResourcePackDownloadPhase
import com.selbevex.bavoice.data.ResourcePackDownloadTask
import com.selbevex.bavoice.data.StoreImportHandledPersistence
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.UserImportAcademy
import com.selbevex.bavoice.data.UserImportLocalStudentStore
import com.selbevex.bavoice.data.UserImportPackageDir
import com.selbevex.bavoice.data.model.ResourcePackStoreItemDto
import com.selbevex.bavoice.util.AuditLogger

/**
 * 商店下载完成后将包导入 `Userimport` 本地包目录，并登记学生列表。
 * 防重：[storeImportHandledTaskIds]；`forceUserReimport` 时不因 taskId 已处理而跳过。
 * @return 是否应弹出完成 Toast
 */
internal suspend fun ResourceStoreViewModel.handleCompletedStoreImportForUserImport(
    task: ResourcePackDownloadTask,
    forceUserReimport: Boolean,
): Boolean {
    // Any task that is not completed returns false without being recorded as handled.
    if (task.phase != ResourcePackDownloadPhase.Completed) return false
    val finalFile = task.finalFile ?: return false
    if (!downloadManager.isUsableStorePackageZip(finalFile)) return false
    synchronized(storeImportLock) {
        // forceUserReimport skips only this duplicate check, so an already handled taskId still
        // gets imported again.
        if (!forceUserReimport && task.taskId in storeImportHandledTaskIds) return false
    }
    val label = task.packName
    val app = getApplication<Application>()
    val failure =
        runCatching {
            // Metadata comes from the store items currently loaded in state. If the pack is not
            // listed, item is null and every field below falls back.
            val item: ResourcePackStoreItemDto? = _state.value.items.find { it.id == task.packId }
            // A blank pack code becomes null, for example "  " becomes "" and then null.
            val packageCode =
                item?.packCode?.trim().orEmpty()
                    .ifEmpty { null }
            val targetDirId = UserImportPackageDir.newForStoreImport(task.packId, packageCode)
            val manifestPackName = item?.packName?.takeIf { it.isNotBlank() } ?: label
            val introduction = item?.introduction.orEmpty().trim()
            val repository = StudentPackageRepository(app)
            // The new directory is filled before old ones are removed. If this throws, the earlier
            // import stays registered and on disk.
            repository.importZipIntoLocalPackage(finalFile, UserImportAcademy.CODE, targetDirId)
            // Every directory returned for this packId is deleted, except the one just created.
            UserImportLocalStudentStore
                .removeStoreImportsForPackId(app, task.packId)
                .forEach { oldDir ->
                    if (oldDir != targetDirId) {
                        repository.deleteLocalPackageDirectory(UserImportAcademy.CODE, oldDir)
                    }
                }
            UserImportLocalStudentStore.upsert(
                app,
                targetDirId,
                manifestPackName,
                "normal",
                introduction,
                task.packId,
            )
            AuditLogger.record(
                "store",
                "import_store_to_userimport",
                true,
                "packId=${task.packId},dir=$targetDirId",
            )
        }.exceptionOrNull()
    // Any exception from the steps above ends here. The taskId stays unmarked, so a later call
    // retries the import.
    if (failure != null) {
        AuditLogger.record(
            "store",
            "import_store_to_userimport",
            false,
            "packId=${task.packId}, err=${failure.message.orEmpty()}",
        )
        return false
    }
    synchronized(storeImportLock) {
        storeImportHandledTaskIds.add(task.taskId)
        StoreImportHandledPersistence.markTaskHandled(app, task.taskId)
    }
    // On success, whether a toast appears depends only on the task's own flag.
    return task.showCompletionToast
}
