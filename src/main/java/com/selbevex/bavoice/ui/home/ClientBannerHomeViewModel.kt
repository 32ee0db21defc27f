/*
 * Exposes home-screen banner state, seeded from the repository cache at construction and replaced
 * by each successful refresh() fetch. On failure, items already shown stay, and an error message
 * appears only when none are.
 */
package com.selbevex.bavoice.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.ClientBannerRepository
import com.selbevex.bavoice.network.NetworkFault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ClientBannerHomeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = ClientBannerRepository(application)
    private val _state = MutableStateFlow(ClientBannerHomeUiState())
    val state: StateFlow<ClientBannerHomeUiState> = _state.asStateFlow()

    init {
        // An empty or missing cache keeps the default loading state until refresh() finishes.
        repository.readCachedList()?.list?.takeIf { it.isNotEmpty() }?.let { items ->
            _state.value = ClientBannerHomeUiState(loading = false, items = items)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val hadItems = _state.value.items.isNotEmpty()
            // The spinner shows only when nothing is on screen, so refreshing over cached items is
            // silent.
            _state.update { it.copy(loading = !hadItems, error = null) }
            // On success the fetched list replaces items entirely, and a null list becomes empty.
            repository.fetchList(1, 10)
                .onSuccess { response ->
                    _state.update { it.copy(loading = false, error = null, items = response.list.orEmpty()) }
                }
                .onFailure { error ->
                    val app = getApplication<Application>()
                    // The error depends on the current items, so a failure while banners are shown
                    // clears it.
                    _state.update {
                        it.copy(
                            loading = false,
                            error = if (it.items.isEmpty()) NetworkFault.userMessage(app, error) else null,
                        )
                    }
                }
        }
    }
}
