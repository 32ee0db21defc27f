/*
 * Drives the academy list screen through one StateFlow: construction seeds it from the
 * repository's cache, and refresh() shows the cache again before syncing and folding the sync
 * result into the same state. An Updated result replaces the items, Unchanged only clears loading,
 * and Failed keeps any shown items, surfacing an error only when the list is empty.
 */
package com.selbevex.bavoice.ui.academy

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.AcademyListSyncResult
import com.selbevex.bavoice.data.AcademyRepository
import com.selbevex.bavoice.network.NetworkFault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AcademyListViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val repository = AcademyRepository(application)
    private val _state = MutableStateFlow(AcademyListUiState())
    val state: StateFlow<AcademyListUiState> = _state.asStateFlow()

    /**
     * Reads the cache synchronously on the constructing thread, so a cached list is visible before
     * any refresh call; an empty cache leaves the default state.
     */
    init {
        val cached = repository.readCachedAcademyList()
        if (cached.isNotEmpty()) {
            _state.value = AcademyListUiState(loading = false, items = cached, error = null)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Re-reads the cache off the main thread; when nothing is cached, loading turns on so
            // the screen can show progress while the sync runs.
            val cached = withContext(Dispatchers.IO) { repository.readCachedAcademyList() }
            if (cached.isNotEmpty()) {
                _state.update { it.copy(loading = false, items = cached, error = null) }
            } else {
                _state.update { it.copy(loading = true, error = null) }
            }
            // Every branch below clears loading, so the progress state set above ends on each
            // outcome.
            when (val r = repository.syncAcademyListIfNeeded()) {
                is AcademyListSyncResult.Updated ->
                    _state.update {
                        it.copy(loading = false, items = r.list, error = null)
                    }
                is AcademyListSyncResult.Unchanged ->
                    _state.update { it.copy(loading = false, error = null) }
                is AcademyListSyncResult.Failed -> {
                    val application = getApplication<Application>()
                    _state.update {
                        it.copy(
                            loading = false,
                            // Only surface the error when there is nothing cached to show
                            error = if (it.items.isEmpty()) {
                                NetworkFault.userMessage(application, r.cause)
                            } else {
                                null
                            },
                        )
                    }
                }
            }
        }
    }
}
