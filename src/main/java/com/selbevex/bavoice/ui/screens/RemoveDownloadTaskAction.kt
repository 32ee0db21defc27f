package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.ResourcePackDownloadTask
import com.selbevex.bavoice.ui.store.ResourceStoreViewModel

/** 删除下载任务，指向 viewModel 对应方法 */
private class RemoveDownloadTaskAction(

    private val viewModel: ResourceStoreViewModel,

    private val task: ResourcePackDownloadTask

) : Function0<Unit> {

    /**
     * Removal targets taskId, so an outdated captured task still removes the same id.
     */
    override fun invoke() {

        viewModel.removeDownloadTask(task.taskId)

    }

}
