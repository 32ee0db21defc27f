/*
 * Backs a screen that browses the file system for voice files, switches between browse modes and
 * runs read, write, delete and overwrite probes on the chosen directory or file. All UI data lives
 * in one state flow that every method updates by copying. Directory listings and probes run on the
 * IO dispatcher inside viewModelScope, and their results are written back into that state. A
 * listing failure keeps the previous path and entries and only sets an error message.
 */
package com.selbevex.bavoice.ui.qq

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.qq.QqPathBrowseMode
import com.selbevex.bavoice.qq.QqVoiceFileEntry
import com.selbevex.bavoice.qq.QqVoicePathBrowser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class QqVoicePathBrowserViewModel(
    application: Application,
    initialPath: String?,
) : AndroidViewModel(application) {

    /**
     * Used only to read the stored voice uin that the shortcut list is built from.
     */
    private val prefs = AppPreferences(application)
    private val _state = MutableStateFlow(QqVoicePathBrowserUiState())
    val state: StateFlow<QqVoicePathBrowserUiState> = _state.asStateFlow()

    init {
        // A blank or missing start path falls back to the browser's default, so the first listing
        // always gets a usable path.
        val initial = initialPath?.trim()?.takeIf { it.isNotEmpty() }
            ?: QqVoicePathBrowser.defaultStartPath()
        // Shortcuts are built before the first load, using the default browse mode from the
        // initial state.
        refreshShortcuts()
        loadDirectory(initial)
    }

    fun setBrowseMode(mode: QqPathBrowseMode) {
        if (mode == _state.value.browseMode) return
        // The new path is derived from the current path before the mode changes, so the user stays
        // in the matching place under the new mode.
        val newPath = QqVoicePathBrowser.pathForMode(_state.value.currentPath, mode)
        _state.update { it.copy(browseMode = mode) }
        // This must run after the state update, because refreshShortcuts reads the mode from state
        // rather than taking it as a parameter.
        refreshShortcuts()
        loadDirectory(newPath)
    }

    private fun refreshShortcuts() {
        val mode = _state.value.browseMode
        _state.update {
            it.copy(shortcuts = QqVoicePathBrowser.shortcuts(mode, prefs.qqVoiceUin))
        }
    }

    fun loadDirectory(path: String) {
        // The mode is read at call time and passed to the IO listing, so a later mode change does
        // not affect a load that is already running.
        val mode = _state.value.browseMode
        // The old selection and probe result are cleared as soon as navigation starts, so they are
        // not shown against a different directory.
        _state.update {
            it.copy(
                loading = true,
                errorMessage = null,
                operationResult = null,
                selectedEntry = null,
            )
        }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                QqVoicePathBrowser.listDirectory(path, mode)
            }
            _state.update { ui ->
                result.fold(
                    onSuccess = { entries ->
                        ui.copy(
                            currentPath = path,
                            entries = entries,
                            loading = false,
                            errorMessage = null,
                            canNavigateUp = QqVoicePathBrowser.parentPath(path) != null,
                        )
                    },
                    onFailure = { e ->
                        ui.copy(
                            loading = false,
                            errorMessage = e.message ?: "无法列出目录",
                        )
                    },
                )
            }
        }
    }

    fun navigateUp() {
        // At a root, parentPath gives null and the call does nothing. This matches canNavigateUp
        // being false.
        val parent = QqVoicePathBrowser.parentPath(_state.value.currentPath) ?: return
        loadDirectory(parent)
    }

    fun openEntry(entry: QqVoiceFileEntry) {
        if (entry.isDirectory) {
            loadDirectory(entry.absolutePath)
        } else {
            _state.update {
                it.copy(selectedEntry = entry, operationResult = null)
            }
        }
    }

    fun dismissSelection() {
        _state.update { it.copy(selectedEntry = null) }
    }

    fun probeDirectoryWrite() {
        val path = _state.value.currentPath
        // The path is read before the coroutine starts, so the probe targets the directory that
        // was shown when the user clicked.
        runAction { QqVoicePathBrowser.probeWriteInDirectory(path) }
    }

    fun probeSelectedRead() {
        val file = _state.value.selectedEntry ?: return
        val mode = _state.value.browseMode
        runAction { QqVoicePathBrowser.probeReadFile(file.absolutePath, mode) }
    }

    fun probeSelectedDelete() {
        val file = _state.value.selectedEntry ?: return
        // The directory is captured now so the reload after a delete refreshes the listing the
        // file was in, even if navigation happens later.
        val dir = _state.value.currentPath
        val mode = _state.value.browseMode
        runAction(
            reloadDirectory = dir,
            block = { QqVoicePathBrowser.probeDeleteFile(file.absolutePath, mode) },
        )
    }

    fun probeSelectedOverwrite() {
        val file = _state.value.selectedEntry ?: return
        val mode = _state.value.browseMode
        runAction { QqVoicePathBrowser.probeOverwriteFile(file.absolutePath, mode) }
    }

    private fun runAction(
        reloadDirectory: String? = null,
        block: () -> Result<String>,
    ) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, operationResult = null) }
            val result = withContext(Dispatchers.IO) {
                // An exception thrown by the block becomes a failed result.
                runCatching { block() }.getOrElse { e -> Result.failure(e) }
            }
            // Only the delete probe passes reloadDirectory, so the listing is refreshed only after
            // a successful delete. The reload comes first, as it clears operationResult at once.
            if (result.isSuccess && reloadDirectory != null) {
                loadDirectory(reloadDirectory)
            }
            // A successful probe clears the selection, while a failed one keeps it so the user can
            // try again.
            _state.update { ui ->
                result.fold(
                    onSuccess = { msg ->
                        ui.copy(loading = false, operationResult = msg, selectedEntry = null)
                    },
                    onFailure = { e ->
                        ui.copy(
                            loading = false,
                            operationResult = e.message ?: "操作失败",
                        )
                    },
                )
            }
        }
    }

    companion object {
        /**
         * Blank start paths become null here, so init chooses the default start path.
         */
        fun factory(application: Application, startPath: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    QqVoicePathBrowserViewModel(
                        application = application,
                        initialPath = startPath.trim().takeIf { it.isNotEmpty() },
                    ) as T
            }
    }
}
