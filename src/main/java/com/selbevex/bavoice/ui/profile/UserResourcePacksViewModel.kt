/*
 * Lists the signed-in user's own resource packs page by page and runs actions on them. refresh
 * loads page 1 and replaces the list, while loadMore appends later pages; both write into one
 * state flow, and a refresh cancels a pending loadMore. Review, delist and delete call the
 * repository, report through a one-slot snackbar flow, and refresh the list after they succeed.
 * download hands the pack to the shared download manager, and every action first checks for a
 * session token.
 */
package com.selbevex.bavoice.ui.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.ResourcePackDownloadAuth
import com.selbevex.bavoice.data.ResourcePackDownloadManager
import com.selbevex.bavoice.data.UserResourcePackRepository
import com.selbevex.bavoice.data.model.ResourcePackDetailDto
import com.selbevex.bavoice.network.NetworkFault
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UserResourcePacksViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = AppPreferences(app)
    private val repo = UserResourcePackRepository(app)
    val downloadManager: ResourcePackDownloadManager = ResourcePackDownloadManager.getInstance(app)

    private val _state = MutableStateFlow(UserResourcePacksUiState())
    val state: StateFlow<UserResourcePacksUiState> = _state.asStateFlow()

    /** The running next-page load, which a refresh cancels so its old page is never appended. */
    private var loadMoreJob: Job? = null

    /**
     * Holds at most one pending message, so a newer one overwrites any that has not been shown;
     * the screen calls consumeSnackbar to clear it once it has been shown.
     */
    private val _snackbar = MutableStateFlow<String?>(null)
    val snackbarMessage: StateFlow<String?> = _snackbar.asStateFlow()

    fun consumeSnackbar() {
        _snackbar.value = null
    }

    /**
     * Resets the list, page and flags to their defaults without touching the snackbar.
     */
    fun clear() {
        _state.value = UserResourcePacksUiState()
    }

    fun refresh() {
        val tok = prefs.userSessionToken
        // Without a token the list is emptied with no network call and no snackbar, unlike the
        // actions, which go through ensureLoggedIn.
        if (tok.isNullOrBlank()) {
            _state.update { it.copy(loading = false, items = emptyList(), error = null) }
            return
        }
        viewModelScope.launch {
            // Cancelling before page is reset to 1 stops a late page-N result from being appended
            // onto the fresh first page.
            loadMoreJob?.cancel()
            _state.update { it.copy(loading = true, loadingMore = false, error = null, page = 1) }
            // If the request fails, the old items stay visible, but page is already 1, so the next
            // loadMore asks for page 2.
            val r = repo.listMy(page = 1, pageSize = _state.value.pageSize)
            _state.update { s ->
                r.fold(
                    onSuccess = { body ->
                        val list = body.list ?: emptyList()
                        s.copy(
                            loading = false,
                            items = list,
                            error = null,
                            page = 1,
                            // A full page means more results may follow.
                            hasMore = list.size >= s.pageSize,
                        )
                    },
                    onFailure = { e ->
                        s.copy(
                            loading = false,
                            error = NetworkFault.userMessage(getApplication(), e),
                        )
                    },
                )
            }
        }
    }

    fun loadMore() {
        val s = _state.value
        // Checked before launching, so taps during a refresh, during another next-page load or
        // after the last page do nothing.
        if (s.loading || s.loadingMore || !s.hasMore) return
        loadMoreJob = viewModelScope.launch {
            _state.update { it.copy(loadingMore = true, error = null) }
            // With page 2 this requests page 3. page only advances on success and hasMore is left
            // unchanged on failure, so a failed page is retried by the next call.
            val nextPage = _state.value.page + 1
            val r = repo.listMy(page = nextPage, pageSize = _state.value.pageSize)
            _state.update { st ->
                r.fold(
                    onSuccess = { body ->
                        val add = body.list ?: emptyList()
                        st.copy(
                            loadingMore = false,
                            items = st.items + add,
                            page = nextPage,
                            hasMore = add.size >= st.pageSize,
                        )
                    },
                    onFailure = { e ->
                        st.copy(
                            loadingMore = false,
                            error = NetworkFault.userMessage(getApplication(), e),
                        )
                    },
                )
            }
        }
    }

    /**
     * submitReview, delist and delete share one pattern: on success a fixed message is shown and
     * refresh reloads page 1; on failure the exception's message is preferred, with a generic
     * string used when it is null.
     */
    fun submitReview(packId: Int) {
        if (!ensureLoggedIn()) return
        viewModelScope.launch {
            repo.submitReview(packId).onSuccess {
                _snackbar.value = getApplication<Application>().getString(R.string.user_packs_submitted)
                refresh()
            }.onFailure { e ->
                _snackbar.value = e.message ?: getApplication<Application>().getString(R.string.user_packs_action_failed)
            }
        }
    }

    fun delist(packId: Int) {
        if (!ensureLoggedIn()) return
        viewModelScope.launch {
            repo.delist(packId).onSuccess {
                _snackbar.value = getApplication<Application>().getString(R.string.user_packs_delisted)
                refresh()
            }.onFailure { e ->
                _snackbar.value = e.message ?: getApplication<Application>().getString(R.string.user_packs_action_failed)
            }
        }
    }

    fun delete(packId: Int) {
        if (!ensureLoggedIn()) return
        viewModelScope.launch {
            repo.delete(packId).onSuccess {
                _snackbar.value = getApplication<Application>().getString(R.string.user_packs_deleted)
                refresh()
            }.onFailure { e ->
                _snackbar.value = e.message ?: getApplication<Application>().getString(R.string.user_packs_action_failed)
            }
        }
    }

    fun download(item: ResourcePackDetailDto) {
        if (!ensureLoggedIn()) return
        // A pack without an id is skipped silently, and a blank or missing name falls back to
        // "pack" for both name arguments.
        val id = item.id ?: return
        val name = item.packName?.takeIf { it.isNotBlank() } ?: "pack"
        downloadManager.startDownload(
            packId = id,
            packName = name,
            fallbackBaseName = name,
            downloadAuth = ResourcePackDownloadAuth.UserOwned,
        )
        // Posted as soon as startDownload returns, so it reports that the download started, not
        // that it finished.
        _snackbar.value = getApplication<Application>().getString(R.string.user_packs_download_started)
    }

    /**
     * Returns false and posts the login message when the token is null or blank.
     */
    private fun ensureLoggedIn(): Boolean {
        val tok = prefs.userSessionToken
        if (tok.isNullOrBlank()) {
            _snackbar.value = getApplication<Application>().getString(R.string.user_packs_need_login)
            return false
        }
        return true
    }
}
