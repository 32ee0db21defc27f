package com.selbevex.bavoice.ui.store

/** The dialog shown when a pack build ends: the exported zip, and the cloud upload's outcome. */
sealed interface ResourcePackFinishDialog {
    data class ZipReady(val zipPath: String) : ResourcePackFinishDialog
    data object ZipMissing : ResourcePackFinishDialog
    data class ZipAndCloud(val zipPath: String) : ResourcePackFinishDialog
    data class CloudUploadFailed(val detail: String) : ResourcePackFinishDialog
}
