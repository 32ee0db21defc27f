package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.ResourcePackDownloadTask
import com.selbevex.bavoice.ui.store.ResourceStoreViewModel

/**
 * Resumes the captured task through the view model, identified by taskId only.
 */
private class ResumeDownloadTaskAction(

    private val viewModel: ResourceStoreViewModel,

    private val task: ResourcePackDownloadTask

) : Function0<Unit> {

    override fun invoke() {

        viewModel.resumeDownloadTask(task.taskId)

    }

}
