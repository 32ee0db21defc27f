/*
 * Holds the state for an app-version screen: the installed version read from the package manager,
 * the latest-release info and a paged list of versions. On construction it fills the state from
 * the repository's cached latest info and cached first list page, so content can show before any
 * network call. refresh() then fetches the latest info and page one in turn, and loadMore()
 * appends later pages. Every change goes through _state.update, and the read-only state flow is
 * what callers observe. Load errors become user messages only when there is nothing already shown.
 */
package com.selbevex.bavoice.ui.version

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.ClientVersionRepository
import com.selbevex.bavoice.network.NetworkFault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppVersionViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Used for cached, refreshed and appended pages alike; loadMore derives the next page
         * number from loadedPage, so pages line up only while one size is used.
         */
        private const val PAGE_SIZE = 10
    }

    private val repository = ClientVersionRepository(application)

    private val appVersionName: String
    private val appVersionCode: Long

    /**
     * Must stay above _state, because Kotlin runs initializers in declaration order and _state
     * reads appVersionName and appVersionCode.
     */
    init {
        val ctx = application.applicationContext
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // versionName may be null, in which case a dash is shown instead.
        appVersionName = pi.versionName ?: "—"
        // longVersionCode exists from API 28; older devices use the int versionCode widened to
        // Long.
        appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode.toLong()
        }
    }

    private val _state = MutableStateFlow(
        AppVersionUiState(
            localVersionName = appVersionName,
            localVersionCode = appVersionCode,
        ),
    )
    val state: StateFlow<AppVersionUiState> = _state.asStateFlow()

    /**
     * Runs after _state exists and overwrites its defaults with cached latest info for the
     * installed version code, if the repository has any.
     */
    init {
        repository.readCachedLatest(appVersionCode)?.let { latestData ->
            _state.update { current ->
                current.copy(
                    latest = latestData.latest,
                    hasUpdate = latestData.hasUpdate,
                    downloadsPageUrl = latestData.downloadsPageUrl,
                    forceUpdateMinVersionCode = latestData.forceUpdateMinVersionCode,
                    forceUpdateRequired = latestData.forceUpdateRequired,
                    initialVersionCode = latestData.initialVersionCode,
                    latestLoading = false,
                )
            }
        }
        // The cached first page overrides the shared link and force-update fields only where it
        // has values, keeping those just set from cached latest info. Without pagination,
        // listTotal falls back to the item count, e.g. 7 cached items give a total of 7.
        repository.readCachedVersionList(1, PAGE_SIZE)?.let { listData ->
            val items = listData.data ?: emptyList()
            _state.update { current ->
                current.copy(
                    items = items,
                    listTotal = listData.pagination?.total ?: items.size,
                    loadedPage = 1,
                    listLoading = false,
                    downloadsPageUrl = listData.downloadsPageUrl ?: current.downloadsPageUrl,
                    forceUpdateMinVersionCode = listData.forceUpdateMinVersionCode
                        ?: current.forceUpdateMinVersionCode,
                    forceUpdateRequired = listData.forceUpdateRequired ?: current.forceUpdateRequired,
                    initialVersionCode = listData.initialVersionCode ?: current.initialVersionCode,
                )
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // A loading placeholder is requested only for sections with nothing to show; with
            // cached content the refresh runs behind it.
            val showLatestSk =
                _state.value.latest == null && _state.value.downloadsPageUrl == null
            val showListSk = _state.value.items.isEmpty()
            _state.update {
                it.copy(
                    latestLoading = showLatestSk,
                    listLoading = showListSk,
                    latestError = null,
                    listError = null,
                )
            }
            val ctx = getApplication<Application>()
            // Both fetches run in this one coroutine, so the list request starts only after the
            // latest-info result has been written.
            repository.fetchLatest(appVersionCode)
                .onSuccess { data ->
                    _state.update {
                        it.copy(
                            latestLoading = false,
                            latest = data.latest,
                            hasUpdate = data.hasUpdate,
                            downloadsPageUrl = data.downloadsPageUrl,
                            forceUpdateMinVersionCode = data.forceUpdateMinVersionCode,
                            forceUpdateRequired = data.forceUpdateRequired,
                            initialVersionCode = data.initialVersionCode,
                            latestError = null,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update {
                        // Checked against the current state: if cached or earlier data is present,
                        // a failure leaves the content as is and sets no error.
                        val stillEmpty = it.latest == null && it.downloadsPageUrl == null
                        it.copy(
                            latestLoading = false,
                            latestError = if (stillEmpty) NetworkFault.userMessage(ctx, e) else null,
                        )
                    }
                }

            repository.fetchVersionList(1, PAGE_SIZE)
                .onSuccess { listData ->
                    val items = listData.data ?: emptyList()
                    _state.update {
                        it.copy(
                            items = items,
                            listTotal = listData.pagination?.total ?: items.size,
                            loadedPage = 1,
                            listLoading = false,
                            listError = null,
                            downloadsPageUrl = listData.downloadsPageUrl ?: it.downloadsPageUrl,
                            forceUpdateMinVersionCode = listData.forceUpdateMinVersionCode
                                ?: it.forceUpdateMinVersionCode,
                            forceUpdateRequired = listData.forceUpdateRequired
                                ?: it.forceUpdateRequired,
                            initialVersionCode = listData.initialVersionCode
                                ?: it.initialVersionCode,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            listLoading = false,
                            listError = if (it.items.isEmpty()) {
                                NetworkFault.userMessage(ctx, e)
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
            val s = _state.value
            // Skips when hasMore is false or a page or refresh load is running, so overlapping
            // page requests are not started.
            if (!s.hasMore || s.listLoadingMore || s.listLoading) return@launch
            // For example, with loadedPage 2 this requests page 3.
            val nextPage = s.loadedPage + 1
            _state.update { it.copy(listLoadingMore = true, listError = null) }
            repository.fetchVersionList(nextPage, PAGE_SIZE)
                .onSuccess { listData ->
                    val more = listData.data ?: emptyList()
                    _state.update {
                        // New items are appended without deduplication, and loadedPage advances
                        // only on success, so a failed call retries the same page next time.
                        val combined = it.items + more
                        it.copy(
                            items = combined,
                            listTotal = listData.pagination?.total ?: it.listTotal,
                            loadedPage = nextPage,
                            listLoadingMore = false,
                            downloadsPageUrl = listData.downloadsPageUrl ?: it.downloadsPageUrl,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            listLoadingMore = false,
                            listError = NetworkFault.userMessage(getApplication(), e),
                        )
                    }
                }
        }
    }
}
