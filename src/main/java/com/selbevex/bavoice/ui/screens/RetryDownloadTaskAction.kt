package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.ResourcePackDownloadTask
import com.selbevex.bavoice.ui.store.ResourceStoreViewModel

/** 重试下载任务：可续传时继续下载，否则重新开始下载 */
private class RetryDownloadTaskAction(

    private val viewModel: ResourceStoreViewModel,

    private val task: ResourcePackDownloadTask

) : Function0<Unit> {

    override fun invoke() {

        with(viewModel.downloadManager) {

            // A resumable failure continues the existing task by id instead of starting over.
            if (canResumeAfterFailure(task)) {

                viewModel.resumeDownloadTask(task.taskId)

            } else {

                // Otherwise a fresh download starts from packId; a blank packName falls back to
                // "pack" for both name arguments.
                startDownload(

                    task.packId,

                    task.packName.ifBlank { "pack" },

                    task.packName.ifBlank { "pack" }

                )

            }

        }

    }

}
