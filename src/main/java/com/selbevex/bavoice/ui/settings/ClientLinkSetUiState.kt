package com.selbevex.bavoice.ui.settings

import com.selbevex.bavoice.data.model.ClientLinkItemDto

/** 对接设置仪表盘分页展示 */
data class ClientLinkSetUiState(
    /** 首屏拉取（尚未有链接可展示时可用于全屏 / 居中菊花） */
    val loading: Boolean = false,
    /** 滚动至底部、加载下一页时 */
    val loadingMore: Boolean = false,
    val clientName: String? = null,
    val setName: String? = null,
    val links: List<ClientLinkItemDto> = emptyList(),
    /** 已成功拉取到的最大页 */
    val page: Int = 1,
    val pageSize: Int = 20,
    /** 接口返回的链接总数；接口未返回时取本地可见条数 */
    val total: Int = 0,
    /** 仍有未加载完的链接 */
    val hasMore: Boolean = false,
    /** 加载失败时的错误提示 */
    val error: String? = null,
)
