package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.ResourcePackDownloadTask
import com.selbevex.bavoice.ui.store.ResourceStoreViewModel

/** 终止下载任务，指向 viewModel 对应方法 */
private class StopDownloadTaskAction(

    private val viewModel: ResourceStoreViewModel,

    private val task: ResourcePackDownloadTask

) : Function0<Unit> {

    /**
     * Only taskId is sent; the captured task object itself is never modified here.
     */
    override fun invoke() {

        viewModel.stopDownloadTask(task.taskId)

    }

}
