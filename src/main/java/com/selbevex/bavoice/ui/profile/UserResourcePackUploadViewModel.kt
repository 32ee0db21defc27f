/*
 * Backs the screen that uploads a resource pack or edits an existing one, and keeps its state in
 * StateFlows that the UI observes. validateZip checks a picked ZIP off the main thread and records
 * either a validation error or an avatar URI taken from the pack. upload and saveEdit later read
 * those two values: they refuse to send while an error is recorded, and they prefer the pack's
 * avatar over the chosen cover. loadEdit fills editData for an existing pack, and saveEdit calls
 * it again after a successful save. upload and saveEdit share one job slot, which cancelUpload
 * cancels.
 */
package com.selbevex.bavoice.ui.profile

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.UserResourcePackRepository
import com.selbevex.bavoice.data.model.ResourcePackDetailDto
import com.selbevex.bavoice.util.StudentResourcePackZipValidator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 资源上传页：
 * - 上传单个 ZIP + 可选封面
 */
class UserResourcePackUploadViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = UserResourcePackRepository(app)

    private val _uploading = MutableStateFlow(false)
    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _loadingEdit = MutableStateFlow(false)
    val loadingEdit: StateFlow<Boolean> = _loadingEdit.asStateFlow()

    private val _editData = MutableStateFlow<ResourcePackDetailDto?>(null)
    val editData: StateFlow<ResourcePackDetailDto?> = _editData.asStateFlow()

    private val _zipValidating = MutableStateFlow(false)
    val zipValidating: StateFlow<Boolean> = _zipValidating.asStateFlow()

    private val _zipValidationError = MutableStateFlow<String?>(null)
    val zipValidationError: StateFlow<String?> = _zipValidationError.asStateFlow()

    private val _zipAvatarUri = MutableStateFlow<Uri?>(null)
    val zipAvatarUri: StateFlow<Uri?> = _zipAvatarUri.asStateFlow()

    /**
     * Holds whichever upload or saveEdit run started last; each launch overwrites it without
     * cancelling the earlier run, and the finishing run's finally block sets it to null.
     */
    private var uploadJob: Job? = null

    private var zipValidateJob: Job? = null

    /**
     * Cancelling reaches the run's finally block, which resets uploading to false.
     */
    fun cancelUpload() {
        uploadJob?.cancel()
    }

    fun clearError() { _error.value = null }

    /**
     * Each call cancels the previous check first, so only the latest picked ZIP sets the
     * validation flows; passing null just resets them.
     */
    fun validateZip(zipUri: Uri?) {
        zipValidateJob?.cancel()

        if (zipUri == null) {
            _zipValidating.value = false
            _zipValidationError.value = null
            _zipAvatarUri.value = null
            return
        }

        zipValidateJob = viewModelScope.launch {
            _zipValidating.value = true
            _zipValidationError.value = null
            _zipAvatarUri.value = null

            try {
                // The validator reads the ZIP through the application context on the IO
                // dispatcher; when it fails without a message, the Chinese default text below is
                // shown.
                val validation = withContext(Dispatchers.IO) {
                    StudentResourcePackZipValidator.validate(getApplication(), zipUri)
                }
                if (!validation.ok) {
                    _zipValidationError.value = validation.message ?: "资源包格式不正确"
                } else {
                    // upload and saveEdit send this avatar in place of the user's cover whenever
                    // it is non-null.
                    _zipAvatarUri.value = validation.avatarUri
                }
            } catch (e: CancellationException) {
                // A superseded validation must not report its cancellation as a format error
                throw e
            } catch (e: Exception) {
                _zipValidationError.value = e.message ?: e.toString()
            } finally {
                // A superseded run leaves the flag and the job reference to a newer run still going.
                // A run that ends before launch returns finds no newer one.
                val newer = zipValidateJob?.takeIf { it !== coroutineContext[Job] && it.isActive }
                if (newer == null) {
                    _zipValidating.value = false
                    zipValidateJob = null
                }
            }
        }
    }

    /**
     * The coroutine is not tracked, so repeated calls can overlap; loadingEdit is cleared before
     * the result is applied, and a failure keeps the previous editData while setting error.
     */
    fun loadEdit(packId: Int) {
        viewModelScope.launch {
            _loadingEdit.value = true
            _error.value = null
            val r = repo.readOne(packId)
            _loadingEdit.value = false
            r.onSuccess { _editData.value = it }
            r.onFailure { _error.value = it.message ?: it.toString() }
        }
    }

    fun upload(
        zipUri: Uri,
        coverUri: Uri?,
        packName: String?,
        packCode: String?,
        introduction: String?,
        onSuccess: () -> Unit,
    ) {
        uploadJob = viewModelScope.launch {
            _uploading.value = true
            _error.value = null
            try {
                // The check reads whatever validateZip last recorded; returning here still passes
                // through finally, so uploading drops back to false.
                val vErr = _zipValidationError.value
                if (!vErr.isNullOrBlank()) {
                    _error.value = vErr
                    return@launch
                }

                // coverUri is used only when the validator found no avatar inside the ZIP.
                val parsedAvatar = _zipAvatarUri.value
                val r = repo.upload(
                    zipUri,
                    parsedAvatar ?: coverUri,
                    packName,
                    packCode,
                    introduction
                )
                // onSuccess runs only when the repository reports success; a failure only sets
                // error.
                if (r.isSuccess) {
                    onSuccess()
                }
                r.onFailure { _error.value = it.message ?: it.toString() }
            } finally {
                _uploading.value = false
                uploadJob = null
            }
        }
    }

    fun saveEdit(
        packId: Int,
        zipUri: Uri?,
        coverUri: Uri?,
        packName: String?,
        packCode: String?,
        introduction: String?,
        onSuccess: () -> Unit,
    ) {
        uploadJob = viewModelScope.launch {
            _uploading.value = true
            _error.value = null
            try {
                // With a new ZIP the whole pack is replaced behind the same validation check as
                // upload; without one, metadata and cover are updated in separate calls.
                val r = when {
                    zipUri != null -> {
                        val vErr = _zipValidationError.value
                        if (!vErr.isNullOrBlank()) {
                            Result.failure(IllegalStateException(vErr))
                        } else {
                            val parsedAvatar = _zipAvatarUri.value
                            repo.replace(
                                packId,
                                zipUri,
                                parsedAvatar ?: coverUri,
                                packName,
                                packCode,
                                introduction
                            )
                        }
                    }
                    else -> {
                        val meta = repo.updateMeta(packId, packName, packCode, introduction)
                        // Metadata must succeed before any cover upload, and its exception is
                        // rewrapped so this branch yields a Result of Unit; a null coverUri ends
                        // in success after the metadata alone.
                        if (meta.isFailure) Result.failure<Unit>(meta.exceptionOrNull()!!)
                        else if (coverUri == null) Result.success(Unit)
                        else {
                            val cover = repo.uploadCover(packId, coverUri)
                            if (cover.isSuccess) Result.success(Unit) else cover
                        }
                    }
                }

                if (r.isSuccess) {
                    // loadEdit launches its own coroutine, so onSuccess runs before the refreshed
                    // editData arrives.
                    loadEdit(packId)
                    onSuccess()
                }
                r.onFailure { _error.value = it.message ?: it.toString() }
            } finally {
                _uploading.value = false
                uploadJob = null
            }
        }
    }
}
