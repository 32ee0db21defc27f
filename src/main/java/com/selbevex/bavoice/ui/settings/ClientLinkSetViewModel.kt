/*
 * Keeps the settings dashboard's paged link list in one immutable state that the UI observes
 * through state. When created, it shows cached page 1 at once, taking the personal set first and
 * the public set second. It then reloads page 1 from the network and falls back to the public set
 * if the personal fetch fails. The fromPublicSet flag records which set the shown links came from,
 * and loadMore reads it so later pages come from that same set. The UI is expected to pass its
 * last visible index to shouldLoadMore and call loadMore when that returns true.
 */
package com.selbevex.bavoice.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.ClientLinkSetRepository
import com.selbevex.bavoice.data.model.ClientLinkSetResponse
import com.selbevex.bavoice.network.NetworkFault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 个人链接集不可用时回退使用的公开链接集 connect key */
private const val CONNECT_KEY = "YOUR_CONNECT_KEY"

/**
 * 设置仪表盘对接设置：进入即展示缓存 + 自动拉取首页；下滑到底拉下一页。
 */
class ClientLinkSetViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = ClientLinkSetRepository(application)

    private val _state = MutableStateFlow(ClientLinkSetUiState())
    val state: StateFlow<ClientLinkSetUiState> = _state.asStateFlow()

    /** Whether the links shown came from the public set, so that further pages come from it too. */
    private var fromPublicSet = false

    init {
        // The cache is read before refresh starts, so cached links are already in state and
        // refresh sees hadVisibleLinks as true, which keeps the full-screen spinner off.
        readCachedIntoState(page = 1)
        refresh()
    }

    private fun readCachedIntoState(page: Int) {
        val ps = _state.value.pageSize
        val cached = repo.readCachedClientLinkSet(page, ps)
            ?: repo.readCachedPublicLinkSet(CONNECT_KEY, page, ps)?.also { fromPublicSet = true }
        if (cached != null) {
            _state.update { s -> s.applyResponse(cached, page) }
        }
    }

    /** 用接口结果替换列表，隐藏的链接不展示 */
    private fun ClientLinkSetUiState.applyResponse(resp: ClientLinkSetResponse, page: Int): ClientLinkSetUiState {
        // A link is kept only when hidden is null or 0. When total is missing it falls back to the
        // visible count, so 20 visible links with no total give hasMore false.
        val visible = (resp.links ?: emptyList()).filter { (it.hidden ?: 0) == 0 }
        val total = resp.total ?: visible.size
        return copy(
            loading = false,
            clientName = resp.client?.name,
            setName = resp.linkSet?.name,
            links = visible,
            page = page,
            total = total,
            hasMore = visible.size < total,
            error = null,
        )
    }

    /** 从第一页重新拉取；无任何缓存可展示时显示全屏菊花 */
    fun refresh() {
        viewModelScope.launch {
            val hadVisibleLinks = _state.value.links.isNotEmpty()
            _state.update { it.copy(loading = !hadVisibleLinks) }
            val ps = _state.value.pageSize
            // recoverCatching calls the public set only after the personal fetch fails, and
            // getOrThrow makes a public failure the final result. A personal success resets
            // fromPublicSet to false.
            val result = repo.fetchClientLinkSet(1, ps).onSuccess { fromPublicSet = false }
                .recoverCatching { repo.fetchPublicLinkSet(CONNECT_KEY, 1, ps).getOrThrow().also { fromPublicSet = true } }
            result.fold(
                onSuccess = { resp ->
                    _state.update { s -> s.applyResponse(resp, 1) }
                },
                onFailure = { e ->
                    _state.update { s ->
                        s.copy(
                            loading = false,
                            error = if (s.links.isNotEmpty()) null else NetworkFault.userMessage(getApplication(), e),
                        )
                    }
                },
            )
        }
    }

    /** 最后可见下标落在末尾三项内、且无加载进行中并仍有下一页时返回 true */
    fun shouldLoadMore(index: Int): Boolean {
        if (index < 0) return false
        val s = _state.value
        if (s.links.isEmpty() || !s.hasMore || s.loadingMore || s.loading) return false
        // With 20 links the threshold is 17, so indices 17 to 19 return true. With 2 links,
        // coerceAtLeast(0) makes every index from 0 up return true.
        return index >= (s.links.size - 3).coerceAtLeast(0)
    }

    /** 滚动到列表底部前调用：拉取下一页 */
    fun loadMore() {
        val current = _state.value
        // viewModelScope uses the immediate main dispatcher, so a call on the main thread sets
        // loadingMore before it returns, and this guard then blocks a repeat call.
        if (current.loading || current.loadingMore || !current.hasMore) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            val st = _state.value
            val next = st.page + 1
            val ps = st.pageSize
            // The next page comes from the set that the shown links came from, never from the other.
            val result = if (!fromPublicSet) repo.fetchClientLinkSet(next, ps)
                else repo.fetchPublicLinkSet(CONNECT_KEY, next, ps)
            result.fold(
                onSuccess = { resp ->
                    _state.update { prev ->
                        val visible = (resp.links ?: emptyList()).filter { (it.hidden ?: 0) == 0 }
                        // New pages are appended as they arrive. If the response has no total, the
                        // previous total is kept.
                        val mergedLinks = prev.links + visible
                        val total = resp.total ?: prev.total
                        prev.copy(
                            loadingMore = false,
                            links = mergedLinks,
                            page = next,
                            total = total,
                            hasMore = mergedLinks.size < total,
                            error = null,
                        )
                    }
                },
                onFailure = { e ->
                    _state.update { prev ->
                        prev.copy(
                            loadingMore = false,
                            error = NetworkFault.userMessage(getApplication(), e),
                        )
                    }
                },
            )
        }
    }
}
