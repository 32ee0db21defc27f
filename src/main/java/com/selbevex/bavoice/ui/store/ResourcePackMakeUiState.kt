/*
 * Wraps the pack form with the flags and messages for building the pack and uploading it to the
 * cloud.
 */
package com.selbevex.bavoice.ui.store

/**
 * The defaults give a blank form, false flags, and null messages and dialog.
 */
data class ResourcePackMakeUiState(
    val form: ResourcePackMakeForm = ResourcePackMakeForm(),
    val isWorking: Boolean = false,
    val isCloudUploading: Boolean = false,
    val message: String? = null,
    val errorMessage: String? = null,
    val finishDialog: ResourcePackFinishDialog? = null,
    val cloudUploadSucceeded: Boolean = false,
    val cloudUploadSuccessMessage: String? = null,
    val cloudUploadError: String? = null,
    val isBuiltAfterLastRequest: Boolean = false,
)
