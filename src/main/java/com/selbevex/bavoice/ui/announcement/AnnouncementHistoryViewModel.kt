/*
 * Backs a paged announcement history list. The constructor seeds state from the cached first page,
 * refresh shows that cache again before fetching page 1, and loadMore appends the page after
 * loadedPage. All three write only to _state, and loadMore depends on the loadedPage and loading
 * flags the others set.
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

class AnnouncementHistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AnnouncementRepository(application)

    private val _state = MutableStateFlow(AnnouncementHistoryUiState())
    val state: StateFlow<AnnouncementHistoryUiState> = _state.asStateFlow()

    /**
     * Reads the cache during construction without a coroutine; when no cached first page exists,
     * the default state is left as it is.
     */
    init {
        // 首帧直接呈现缓存首页，减少整页 loading。
        repository.readCachedList(page = 1, pageSize = PAGE_SIZE)?.let { cached ->
            val list = cached.data.orEmpty()
            _state.value = AnnouncementHistoryUiState(
                items = list,
                listTotal = cached.pagination?.total ?: list.size,
                loadedPage = 1,
                listLoading = false,
            )
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val cached = repository.readCachedList(page = 1, pageSize = PAGE_SIZE)
            val cachedList = cached?.data.orEmpty()
            // Stage one shows cached page 1 at once. With no cache, old items stay visible, but
            // loadedPage and listTotal reset to 0 and full-page loading turns on.
            _state.update { prev ->
                prev.copy(
                    items = if (cachedList.isNotEmpty()) cachedList else prev.items,
                    loadedPage = if (cachedList.isNotEmpty()) 1 else 0,
                    listTotal = if (cachedList.isNotEmpty()) (cached?.pagination?.total ?: cachedList.size) else 0,
                    listLoading = cachedList.isEmpty(),
                    errorMessage = null,
                )
            }

            // A successful page 1 response replaces items outright, dropping any pages loadMore
            // had appended.
            repository.fetchList(page = 1, pageSize = PAGE_SIZE)
                .onSuccess { body ->
                    val list = body.data.orEmpty()
                    val total = body.pagination?.total ?: list.size
                    _state.update { s ->
                        s.copy(
                            items = list,
                            listTotal = total,
                            loadedPage = 1,
                            listLoading = false,
                            errorMessage = null,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { s ->
                        s.copy(
                            listLoading = false,
                            errorMessage = if (s.items.isEmpty()) {
                                // The error is surfaced only when the list is empty; with cached
                                // or older items the failure stays silent.
                                NetworkFault.userMessage(getApplication(), e)
                            } else {
                                null
                            },
                        )
                    }
                }
        }
    }

    fun loadMore() {
        viewModelScope.launch {
            val current = _state.value
            // Does nothing when no further page is expected or another load is running, so
            // repeated calls during a load start no extra request.
            if (!current.hasMore || current.listLoadingMore || current.listLoading) return@launch
            // Pages are 1-based; after pages 1 and 2, loadedPage is 2 and this requests page 3.
            val nextPage = current.loadedPage + 1
            _state.update { it.copy(listLoadingMore = true, errorMessage = null) }
            repository.fetchList(page = nextPage, pageSize = PAGE_SIZE)
                .onSuccess { body ->
                    val list = body.data.orEmpty()
                    _state.update { s ->
                        val merged = s.items + list
                        // A missing pagination block keeps the previous total rather than the
                        // merged size.
                        val total = body.pagination?.total ?: s.listTotal
                        s.copy(
                            items = merged,
                            listTotal = total,
                            loadedPage = nextPage,
                            listLoadingMore = false,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update {
                        // Failure leaves items and loadedPage unchanged, so the next call asks for
                        // the same page again.
                        it.copy(
                            listLoadingMore = false,
                            errorMessage = NetworkFault.userMessage(getApplication(), e),
                        )
                    }
                }
        }
    }

    companion object {
        private const val PAGE_SIZE = 10
    }
}
