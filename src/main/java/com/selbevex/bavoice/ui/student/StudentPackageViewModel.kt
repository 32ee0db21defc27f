/*
 * Runs one student package load at a time per call to load(), which resets the state, asks the
 * repository to ensure the package exists locally, and feeds its progress callbacks into the state
 * flow. When the result arrives, loading is cleared and either the local directory or an error
 * message is set. The Factory lets the view model provider build it with the academy and student
 * codes.
 */
package com.selbevex.bavoice.ui.student

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.StudentPackageRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 负责学员包的加载与下载进度，并以 Flow 暴露给 UI 层。 */
class StudentPackageViewModel(
    application: Application,
    private val academyCode: String,
    private val studentCode: String
) : AndroidViewModel(application) {

    private val repository = StudentPackageRepository(application)

    private val _state = MutableStateFlow(StudentPackageUiState())
    val state: StateFlow<StudentPackageUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Every field goes back to its default before each attempt, so a retry shows no stale
            // error, directory or progress.
            _state.update {
                it.copy(
                    loading = true,
                    error = null,
                    localDirectory = null,
                    downloadProgress = null,
                    downloadedBytes = 0L,
                    totalBytes = -1L
                )
            }
            // Progress is downloaded divided by total, kept within 0..1; for example, 512 of 2048
            // bytes gives 0.25. A total of zero or less, such as the -1 default, gives null so the
            // bar can be shown as indeterminate.
            val result = repository.ensurePackage(academyCode, studentCode) { downloaded, total ->
                val progress = if (total > 0L) {
                    (downloaded.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f)
                } else {
                    null
                }
                _state.update {
                    it.copy(downloadProgress = progress, downloadedBytes = downloaded, totalBytes = total)
                }
            }
            // On success the directory is stored. On failure the repository's
            // external_files_unavailable message becomes readable text, other messages pass
            // through, and a null message falls back to a generic one.
            result
                .onSuccess { dir ->
                    _state.update { it.copy(loading = false, error = null, localDirectory = dir) }
                }
                .onFailure { t ->
                    val msg = when (t.message) {
                        "external_files_unavailable" -> "无法访问应用存储目录"
                        else -> t.message ?: "加载失败"
                    }
                    _state.update { it.copy(loading = false, error = msg, localDirectory = null) }
                }
        }
    }

    class Factory(
        private val application: Application,
        private val academyCode: String,
        private val studentCode: String
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked because this instance is returned whatever modelClass is asked
            // for.
            @Suppress("UNCHECKED_CAST")
            return StudentPackageViewModel(application, academyCode, studentCode) as T
        }
    }
}
