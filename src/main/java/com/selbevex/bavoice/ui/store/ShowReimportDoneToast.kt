/*
 * Shows a short toast after a reimport, naming the pack through the simple download-done string
 * resource.
 */
package com.selbevex.bavoice.ui.store

import android.app.Application
import android.widget.Toast
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.ResourcePackDownloadTask

/** 重新导入商店包完成后的提示。 */
internal fun showReimportDoneToast(app: Application, task: ResourcePackDownloadTask) {
    Toast.makeText(
        app,
        app.getString(R.string.resource_store_download_done_simple, task.packName),
        Toast.LENGTH_SHORT,
    ).show()
}
