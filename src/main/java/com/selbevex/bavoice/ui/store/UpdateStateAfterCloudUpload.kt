/*
 * Uploads a built zip to the cloud, then folds the outcome into the view model's state: success
 * sets the message, clears the error and marks the build current; failure keeps those fields and
 * stores the error.
 */
package com.selbevex.bavoice.ui.store

import android.app.Application
import com.selbevex.bavoice.R
import kotlinx.coroutines.flow.update

internal suspend fun ResourcePackMakeViewModel.updateStateAfterCloudUpload(
    form: ResourcePackMakeForm,
    zipPath: String,
) {
    val res = uploadBuiltZipToCloud(form, zipPath)
    _state.update { s ->
        res.fold(
            onSuccess = {
                s.copy(
                    isCloudUploading = false,
                    cloudUploadSuccessMessage = getApplication<Application>().getString(R.string.resource_pack_make_cloud_upload_success),
                    cloudUploadError = null,
                    isBuiltAfterLastRequest = true,
                )
            },
            onFailure = { e ->
                s.copy(
                    isCloudUploading = false,
                    cloudUploadError = e.message ?: e.toString(),
                )
            },
        )
    }
    // Cleared on either outcome, only after the state already shows uploading finished.
    cloudUploadJob = null
}
