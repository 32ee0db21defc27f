package com.selbevex.bavoice.ui.store

/**
 * Defaults give a blank form with no message, error or dialog set.
 */
data class ResourcePackMakeUiState(
    val form: ResourcePackMakeForm = ResourcePackMakeForm(),
    val loading: Boolean = false,
    val uploadingToCloud: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val finishDialog: ResourcePackFinishDialog? = null,
    val cloudUploadSucceeded: Boolean = false,
)
