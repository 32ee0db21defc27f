/*
 * Drives the resource-pack store screen. It loads the paged store list and one pack's detail with
 * view counts, like status and paged comments, and turns user actions into repository calls and
 * download-manager commands. All screen data lives in one immutable ResourceStoreUiState held in
 * _state and replaced through update/copy. One-off messages go through the separate _toast flow,
 * which the UI clears with consumeToast. On creation it shows any cached first page, refreshes
 * from the network and collects download tasks, passing each completed one to the store import
 * step. Login is judged from the stored session token, and a request failing with an auth-type
 * message clears that session and the comment state.
 */
package com.selbevex.bavoice.ui.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.ResourcePackDownloadManager
import com.selbevex.bavoice.data.ResourcePackDownloadPhase
import com.selbevex.bavoice.data.ResourcePackDownloadTask
import com.selbevex.bavoice.data.ResourcePackRepository
import com.selbevex.bavoice.data.StoreImportHandledPersistence
import com.selbevex.bavoice.data.model.AuthUser
import com.selbevex.bavoice.data.model.ResourcePackStoreListResponse
import com.selbevex.bavoice.network.NetworkFault
import com.selbevex.bavoice.util.AuditLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ResourceStoreViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository = ResourcePackRepository(application)
    private val prefs = AppPreferences(application)
    private val gson = Gson()

    val downloadManager = ResourcePackDownloadManager.getInstance(application)
    /**
     * Guards completionToastShownTaskIds, because shouldFireDownloadCompletionToast is public and
     * may be called from any thread.
     */
    private val completionToastLock = Any()
    /**
     * Kept in memory only, so it is empty again for each new ViewModel, unlike the persisted
     * import set below.
     */
    private val completionToastShownTaskIds = mutableSetOf<String>()
    internal val storeImportLock = Any()
    /** 已由商店导入处理过的下载任务，持久化保存，进程重启后仍保留。 */
    internal val storeImportHandledTaskIds: MutableSet<String> =
        StoreImportHandledPersistence.loadHandledTaskIds(application)

    /**
     * Property initializers run in declaration order, so prefs and gson must stay declared above
     * this line. readCurrentUserId uses both while the initial state is built.
     */
    internal val _state = MutableStateFlow(
        ResourceStoreUiState(
            currentUserId = readCurrentUserId(),
            isLoggedIn = !prefs.userSessionToken.isNullOrBlank(),
        ),
    )
    val state: StateFlow<ResourceStoreUiState> = _state.asStateFlow()

    internal val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /**
     * The cached first page is applied before refresh() so the list can show at once. Because
     * items are then non-empty, refresh does not show the blocking loader.
     */
    init {
        val cached = repository.readCachedStoreList(page = 1, pageSize = _state.value.pageSize)
        if (cached != null) {
            _state.update { current ->
                applyStoreListResponse(
                    s = current,
                    resp = cached,
                    page = 1,
                    loading = false,
                    loadingMore = false,
                )
            }
        }
        refresh()
        // Each finished download is imported into the local Userimport academy once.
        viewModelScope.launch {
            // Every emission carries the whole task list, so a completed task is passed again on
            // each later emission. Repeats are absorbed by the import step's own bookkeeping and
            // by shouldFireDownloadCompletionToast. Tasks are handled one after another on the IO
            // dispatcher.
            downloadManager.tasks.collect { tasks ->
                tasks.filter { it.phase == ResourcePackDownloadPhase.Completed }.forEach { task ->
                    val show = withContext(Dispatchers.IO) { handleCompletedStoreImportForUserImport(task, false) }
                    if (shouldFireDownloadCompletionToast(task.taskId, show)) {
                        // _toast is a StateFlow, so setting a string equal to the one not yet
                        // consumed emits nothing new.
                        _toast.value = getApplication<Application>().getString(R.string.resource_store_download_done_simple, task.packName)
                    }
                }
            }
        }
    }

    /** 同一下载任务只在首次完成时提示「下载完成」。 */
    fun shouldFireDownloadCompletionToast(taskId: String, showCompletionToast: Boolean): Boolean {
        // A call with showCompletionToast false records nothing, so a later call for the same id
        // with true can still fire once. For example, ("a", false) gives false, then ("a", true)
        // gives true, then ("a", true) gives false.
        if (!showCompletionToast) return false
        synchronized(completionToastLock) {
            if (taskId in completionToastShownTaskIds) return false
            completionToastShownTaskIds.add(taskId)
            return true
        }
    }

    fun consumeToast() {
        _toast.value = null
    }

    /** 登录失效或账号不可用时，清理本地会话并强制返回未登录。 */
    internal fun handleAuthFailureIfNeeded(err: Throwable) {
        // Failures are recognised only by text in the exception message; a null message becomes
        // empty and never matches.
        val msg = err.message.orEmpty()
        val authFailed = msg.contains("请先登录") ||
            msg.contains("登录已失效") ||
            msg.contains("账号不存在") ||
            msg.contains("账号已禁用")
        if (!authFailed) return
        // Clearing both stored values makes readCurrentUserId return null and isLoggedIn false on
        // the next refresh or openDetail. The list, detail and counters are left as they are.
        prefs.userSessionToken = null
        prefs.authUserJson = null
        _state.update {
            it.copy(
                currentUserId = null,
                isLoggedIn = false,
                commentsLoading = false,
                commentsLoadingMore = false,
                commentsHasMore = false,
                postingComment = false,
                comments = emptyList(),
            )
        }
    }

    /**
     * Builds the next state from one list page. Page 1 replaces the items and any other page
     * appends to them. hasMore compares the shown count with the server total. For example, with
     * pageSize 20 and total 45, pages 1, 2 and 3 give 20, 40 and 45 items, and hasMore is true,
     * true, false.
     */
    private fun applyStoreListResponse(
        s: ResourceStoreUiState,
        resp: ResourcePackStoreListResponse,
        page: Int,
        loading: Boolean,
        loadingMore: Boolean = false,
    ): ResourceStoreUiState {
        val chunk = resp.list.orEmpty()
        // Without a server total the chunk size is used. Page 1 then yields hasMore false, and so
        // does any later page, since the shown count is at least the chunk size.
        val serverTotal = resp.total ?: chunk.size
        val currentId = s.detail?.id
        // If the open detail's pack is in this page, its counters and liked flag are taken from
        // the list entry. Otherwise the detail keeps its current values.
        val fromList = currentId?.let { id -> chunk.find { it.id == id } }
        val newItems = if (page == 1) chunk else s.items + chunk
        val displayTotal = if (page == 1) chunk.size else s.items.size + chunk.size
        val hasMoreComputed = displayTotal < serverTotal
        return s.copy(
            loading = loading,
            loadingMore = loadingMore,
            items = newItems,
            page = page,
            errorMessage = null,
            total = serverTotal,
            hasMore = hasMoreComputed,
            liked = fromList?.liked ?: s.liked,
            viewCount = fromList?.viewCount ?: s.viewCount,
            likeCount = fromList?.likeCount ?: s.likeCount,
            commentCount = fromList?.commentCount ?: s.commentCount,
        )
    }

    /**
     * Returns a user id only when a non-blank token exists, the stored user JSON parses, and the
     * id is above zero. Every other case, including a Gson exception, yields null.
     */
    private fun readCurrentUserId(): Long? {
        val token = prefs.userSessionToken
        if (token.isNullOrBlank()) return null
        val raw = prefs.authUserJson ?: return null
        val user = runCatching { gson.fromJson(raw, AuthUser::class.java) }.getOrNull() ?: return null
        return user.id?.takeIf { it > 0L }
    }

    fun refresh() {
        // This audit entry is written before the request runs; a failure adds a second entry with
        // success false.
        AuditLogger.record(category = "store", action = "refresh_store_list", success = true)
        viewModelScope.launch {
            // The full-screen loader is shown only when nothing is displayed yet. A refresh over
            // an existing list runs without blocking it.
            val showBlockingLoading = _state.value.items.isEmpty()
            _state.update {
                it.copy(
                    loading = showBlockingLoading,
                    errorMessage = null,
                    currentUserId = readCurrentUserId(),
                    isLoggedIn = !prefs.userSessionToken.isNullOrBlank(),
                )
            }
            val pageSize = _state.value.pageSize
            repository.fetchStoreList(page = 1, pageSize = pageSize)
                .onSuccess { resp ->
                    _state.update { cur ->
                        applyStoreListResponse(
                            s = cur,
                            resp = resp,
                            page = 1,
                            loading = false,
                            loadingMore = false,
                        )
                    }
                }
                .onFailure { err ->
                    AuditLogger.record(
                        category = "store",
                        action = "refresh_store_list",
                        success = false,
                        detail = err.message.orEmpty(),
                    )
                    // The error text is set only when there are no items. With a list already
                    // shown, a failed refresh keeps it and shows no error.
                    _state.update { current ->
                        current.copy(
                            loading = false,
                            errorMessage = if (current.items.isEmpty()) {
                                NetworkFault.userMessage(getApplication(), err)
                            } else {
                                null
                            },
                        )
                    }
                }
        }
    }

    fun loadMore() {
        val s = _state.value
        // This check reads a snapshot taken before launch. On the main thread, viewModelScope
        // starts the coroutine immediately, so loadingMore is set before this call returns and a
        // second tap is rejected.
        if (s.loading || s.loadingMore || !s.hasMore) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true, errorMessage = null) }
            // The page is read after the flag update. Failure leaves page and items unchanged, so
            // the next loadMore asks for the same page again.
            val nextPage = _state.value.page + 1
            val pageSize = _state.value.pageSize
            repository.fetchStoreList(page = nextPage, pageSize = pageSize)
                .onSuccess { resp ->
                    _state.update { cur ->
                        applyStoreListResponse(
                            s = cur,
                            resp = resp,
                            page = nextPage,
                            loading = false,
                            loadingMore = false,
                        )
                    }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            loadingMore = false,
                            errorMessage = NetworkFault.userMessage(getApplication(), err),
                        )
                    }
                }
        }
    }

    /**
     * Runs in order: fetch the detail, stop if it failed or has no data or the user is logged out,
     * record a view, fetch the like status if the view response lacks it, then load the first
     * comment page.
     */
    fun openDetail(packId: Int) {
        AuditLogger.record("store", "open_pack_detail", true, "packId=$packId")
        viewModelScope.launch {
            _state.update {
                it.copy(
                    detailLoading = true,
                    detailError = null,
                    currentUserId = readCurrentUserId(),
                    isLoggedIn = !prefs.userSessionToken.isNullOrBlank(),
                )
            }
            repository.fetchDetail(packId)
                .onSuccess { resp ->
                    _state.update {
                        // Counters start from the matching list item, or zero when the pack is not
                        // in the loaded list. They are then overwritten by the view response.
                        val fromList = it.items.firstOrNull { item -> item.id == packId }
                        it.copy(
                            detailLoading = false,
                            detailError = null,
                            detail = resp.data,
                            viewCount = fromList?.viewCount ?: 0,
                            likeCount = fromList?.likeCount ?: 0,
                            commentCount = fromList?.commentCount ?: 0,
                            liked = fromList?.liked == true,
                            comments = emptyList(),
                            commentsLoading = true,
                            commentsLoadingMore = false,
                            commentsPage = 1,
                            commentsHasMore = false,
                        )
                    }
                }
                .onFailure { err ->
                    AuditLogger.record(
                        category = "store",
                        action = "open_pack_detail",
                        success = false,
                        detail = "packId=$packId, err=${err.message.orEmpty()}",
                    )
                    _state.update {
                        it.copy(
                            detail = null,
                            detailLoading = false,
                            detailError = NetworkFault.userMessage(getApplication(), err),
                        )
                    }
                    return@launch
                }
            // Covers a successful response whose data is null, where there is no pack to count
            // views or load comments for.
            if (_state.value.detail == null) return@launch

            // Logged-out users see the detail without view counting or comments.
            if (!_state.value.isLoggedIn) {
                _state.update {
                    it.copy(
                        commentsLoading = false,
                        commentsLoadingMore = false,
                        commentsPage = 1,
                        commentsHasMore = false,
                        comments = emptyList(),
                    )
                }
                return@launch
            }

            repository.markView(packId)
                .onSuccess { viewResp ->
                    _state.update {
                        it.copy(
                            viewCount = viewResp.viewCount ?: it.viewCount,
                            likeCount = viewResp.likeCount ?: it.likeCount,
                            commentCount = viewResp.commentCount ?: it.commentCount,
                            liked = viewResp.liked ?: it.liked,
                        )
                    }
                    // isLoggedIn only checks the token, while this also needs a parsable user with
                    // a positive id. The extra like-status request is made only when the view
                    // response left liked null.
                    if (readCurrentUserId() != null && viewResp.liked == null) {
                        repository.fetchMyLikeStatus(packId).onSuccess { like ->
                            _state.update {
                                it.copy(
                                    liked = like.liked ?: it.liked,
                                    likeCount = like.likeCount ?: it.likeCount,
                                )
                            }
                        }
                    }
                }.onFailure { err ->
                    handleAuthFailureIfNeeded(err)
                    // A failed view count only shows a toast and the comments below still load; an
                    // auth-type failure has already cleared the session, which makes loadComments
                    // clear the list instead.
                    _toast.value = err.message ?: "浏览统计失败"
                }
            loadComments(packId = packId, page = 1, append = false)
        }
    }

    /**
     * Resets the detail and comment state but leaves the store list, counters, commentsPage and
     * commentsHasMore untouched.
     */
    fun clearDetail() {
        _state.update {
            it.copy(
                detailLoading = false,
                detailError = null,
                detail = null,
                comments = emptyList(),
                commentsLoading = false,
                commentsLoadingMore = false,
                postingComment = false,
            )
        }
    }

    /**
     * page is the page to request. append true adds it below the current comments with the small
     * loader, and false replaces them with the main loader.
     */
    private fun loadComments(packId: Int, page: Int, append: Boolean) {
        if (!_state.value.isLoggedIn) {
            _state.update {
                it.copy(
                    commentsLoading = false,
                    commentsLoadingMore = false,
                    commentsHasMore = false,
                    comments = emptyList(),
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    commentsLoading = !append,
                    commentsLoadingMore = append,
                )
            }
            // The page size is read at launch time from the current state.
            repository.fetchComments(packId, page, _state.value.commentsPageSize)
                .onSuccess { data ->
                    _state.update { s ->
                        val chunk = data.list.orEmpty()
                        val newList = if (append) (s.comments + chunk) else chunk
                        val total = data.total ?: newList.size
                        // For example, with a total of 25 and a page size of 10, pages 1, 2 and 3
                        // give 10, 20 and 25 comments and hasMore true, true, false. A missing
                        // total counts as the list size, so hasMore turns false.
                        val hasMore = newList.size < total
                        s.copy(
                            commentsLoading = false,
                            commentsLoadingMore = false,
                            commentsPage = page,
                            comments = newList,
                            commentsHasMore = hasMore,
                            commentCount = data.total ?: s.commentCount,
                        )
                    }
                }
                .onFailure { err ->
                    _state.update {
                        // commentsPage is not advanced on failure, so loadMoreComments retries the
                        // same page.
                        it.copy(
                            commentsLoading = false,
                            commentsLoadingMore = false,
                        )
                    }
                    handleAuthFailureIfNeeded(err)
                    _toast.value = err.message ?: "评论加载失败"
                }
        }
    }

    fun loadMoreComments() {
        val s = _state.value
        val packId = s.detail?.id ?: return
        if (s.commentsLoading || s.commentsLoadingMore || !s.commentsHasMore) return
        // Only reached when no load is running and the last page reported more; without an open
        // detail nothing happens.
        loadComments(packId, s.commentsPage + 1, append = true)
    }

    fun toggleLike() {
        if (!_state.value.isLoggedIn) {
            _toast.value = "请先登录"
            return
        }
        val s = _state.value
        val packId = s.detail?.id ?: return
        // The state snapshot taken here, not the state at run time, is what the suspending
        // overload receives.
        viewModelScope.launch { toggleLike(s, packId) }
    }

    fun postComment(content: String) {
        if (!_state.value.isLoggedIn) {
            _toast.value = "请先登录"
            return
        }
        val packId = _state.value.detail?.id ?: return
        val text = content.trim()
        // Whitespace-only input is dropped silently, and the trimmed text is what gets posted.
        if (text.isEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(postingComment = true) }
            repository.postComment(packId, text)
                .onSuccess { resp ->
                    _state.update {
                        val prepend = resp.data
                        // The new comment is put first without refetching. commentsPage stays as
                        // it was.
                        val newList = if (prepend != null) listOf(prepend) + it.comments else it.comments
                        it.copy(
                            postingComment = false,
                            comments = newList,
                            commentCount = resp.commentCount ?: (it.commentCount + 1),
                        )
                    }
                }
                .onFailure { err ->
                    _state.update { it.copy(postingComment = false) }
                    handleAuthFailureIfNeeded(err)
                    _toast.value = err.message ?: "评论发布失败"
                }
        }
    }

    fun deleteComment(commentId: Int) {
        if (!_state.value.isLoggedIn) {
            _toast.value = "请先登录"
            return
        }
        val packId = _state.value.detail?.id ?: return
        viewModelScope.launch {
            repository.deleteComment(packId, commentId)
                .onSuccess { resp ->
                    _state.update {
                        val newList = it.comments.filter { c -> c.id != commentId }
                        // Without a server count, one is subtracted but never below zero, so a
                        // count of 0 stays 0.
                        val nextCount = resp.commentCount ?: maxOf(0, it.commentCount - 1)
                        it.copy(
                            comments = newList,
                            commentCount = nextCount,
                        )
                    }
                    _toast.value = getApplication<Application>().getString(R.string.resource_store_comment_deleted)
                }
                .onFailure { err ->
                    handleAuthFailureIfNeeded(err)
                    _toast.value = err.message ?: "删除评论失败"
                }
        }
    }

    fun startDownloadForDetail() {
        val detail = _state.value.detail ?: return
        val packId = detail.id ?: return
        // A null or blank pack name falls back to "pack", which is also passed as the file base
        // name.
        val packName = detail.packName?.ifBlank { null } ?: "pack"
        AuditLogger.record("store", "start_download", true, "packId=$packId,name=$packName")
        downloadManager.startDownload(packId = packId, packName = packName, fallbackBaseName = packName)
    }

    /**
     * 重新导入：若已有校验通过的下载 zip（任务内路径或扫描兜底）则走本地导入；否则重新下载。
     */
    fun reimportFromLocalOrStartDownload() {
        viewModelScope.launch {
            val detail = _state.value.detail ?: return@launch
            val packId = detail.id ?: return@launch
            val packName = detail.packName?.ifBlank { null } ?: "pack"
            // The zip comes from the pack's completed task when the manager accepts it. Otherwise
            // a scan for the best completed zip is used, and it must pass the same check. A
            // completed task whose file fails the check falls through to the scan.
            val task = downloadManager.taskForPack(packId)
            val fromTask = task?.takeIf { it.phase == ResourcePackDownloadPhase.Completed }?.finalFile
            val zip = when {
                fromTask?.let { downloadManager.isUsableStorePackageZip(it) } == true -> fromTask
                else -> downloadManager.findBestCompletedZipForPack(packId)
                    ?.takeIf { downloadManager.isUsableStorePackageZip(it) }
            }
            // With no usable zip the pack is downloaded again. That download's completion then
            // reaches the collector in init like any other.
            if (zip == null) {
                AuditLogger.record("store", "reimport_no_valid_zip_redownload", true, "packId=$packId")
                downloadManager.startDownload(packId = packId, packName = packName, fallbackBaseName = packName)
                return@launch
            }
            // Wraps the chosen zip as a finished task, so it takes the same import path as a real
            // download. It reuses the existing task id, or else "hydrated_" plus the pack id, and
            // byte counts and progress come from the file itself.
            val syntheticTask = ResourcePackDownloadTask(
                taskId = task?.taskId ?: "hydrated_$packId",
                packId = packId,
                packName = task?.packName?.ifBlank { null } ?: packName,
                phase = ResourcePackDownloadPhase.Completed,
                progress = 1f,
                receivedBytes = zip.length(),
                totalBytes = zip.length(),
                errorMessage = null,
                tempFile = null,
                finalFile = zip,
                safeBaseName = zip.name,
                createdAt = task?.createdAt ?: zip.lastModified(),
                showCompletionToast = true,
            )
            // forceUserReimport is true here, while the collector in init passes false for
            // ordinary completions.
            val imported = withContext(Dispatchers.IO) {
                handleCompletedStoreImportForUserImport(syntheticTask, forceUserReimport = true)
            }
            if (imported) {
                // The toast helper is called on the main dispatcher and only when the import step
                // returned true.
                withContext(Dispatchers.Main) { showReimportDoneToast(getApplication(), syntheticTask) }
            }
        }
    }

    fun retryDetailDownloadAfterFailure() {
        val detail = _state.value.detail ?: return
        val packId = detail.id ?: return
        val packName = detail.packName?.ifBlank { null } ?: "pack"
        val task = downloadManager.taskForPack(packId)
        // A failed task is resumed only when the manager says it can be. In every other case,
        // including no task for the pack, a new download starts.
        if (task != null && downloadManager.canResumeAfterFailure(task)) {
            AuditLogger.record("store", "resume_failed_download", true, "taskId=${task.taskId}")
            downloadManager.resumeTask(task.taskId)
        } else {
            AuditLogger.record("store", "restart_failed_download", true, "packId=$packId")
            downloadManager.startDownload(packId = packId, packName = packName, fallbackBaseName = packName)
        }
    }

    /**
     * Each of these task controls writes an audit entry and then passes the task id to the
     * download manager unchanged.
     */
    fun pauseDownloadTask(taskId: String) {
        AuditLogger.record("store", "pause_download", true, "taskId=$taskId")
        downloadManager.pauseTask(taskId)
    }

    fun resumeDownloadTask(taskId: String) {
        AuditLogger.record("store", "resume_download", true, "taskId=$taskId")
        downloadManager.resumeTask(taskId)
    }

    fun stopDownloadTask(taskId: String) {
        AuditLogger.record("store", "stop_download", true, "taskId=$taskId")
        downloadManager.stopTask(taskId)
    }

    fun removeDownloadTask(taskId: String) {
        AuditLogger.record("store", "remove_download_task", true, "taskId=$taskId")
        downloadManager.removeTask(taskId)
    }
}
