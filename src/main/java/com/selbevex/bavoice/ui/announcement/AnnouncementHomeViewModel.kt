/*
 * Loads the single latest announcement for the home screen. The constructor shows any cached copy,
 * and refresh then fetches a fresh one. Both the loading flag and the error message depend on
 * whether an announcement is already held, so stale data stays on screen in place of an error.
 */
package com.selbevex.bavoice.ui.announcement

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.AnnouncementRepository
import com.selbevex.bavoice.network.NetworkFault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AnnouncementHomeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AnnouncementRepository(application)

    private val _state = MutableStateFlow(AnnouncementHomeUiState())
    val state: StateFlow<AnnouncementHomeUiState> = _state.asStateFlow()

    init {
        // 首帧直接呈现缓存。
        repository.readCachedLatest()?.data?.let { data ->
            _state.value = AnnouncementHomeUiState(loading = false, latest = data)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The full loading state is shown only when no announcement is displayed yet.
            val hadCache = _state.value.latest != null
            _state.update {
                it.copy(loading = !hadCache, error = null)
            }
            repository.fetchLatest()
                .onSuccess { body ->
                    _state.update {
                        // Success assigns body.data even when it is null, which clears an
                        // announcement shown earlier.
                        it.copy(loading = false, latest = body.data, error = null)
                    }
                }
                .onFailure { e ->
                    _state.update {
                        // Checked against the current state inside update; a held announcement
                        // suppresses the error message.
                        val keepStale = it.latest != null
                        it.copy(
                            loading = false,
                            error = if (keepStale) null else NetworkFault.userMessage(getApplication(), e),
                        )
                    }
                }
        }
    }
}
