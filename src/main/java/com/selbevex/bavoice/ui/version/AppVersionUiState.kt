/*
 * Holds the version screen's state: the local version, the server's latest version with update and
 * force-update flags, and a paged list of versions with its own loading and error fields.
 */
package com.selbevex.bavoice.ui.version

import com.selbevex.bavoice.data.model.ClientVersionDto

data class AppVersionUiState(
    val localVersionName: String = "",
    val localVersionCode: Long = 0L,
    /** 服务端最新一版 */
    val latest: ClientVersionDto? = null,
    val hasUpdate: Boolean? = null,
    val latestLoading: Boolean = true,
    val latestError: String? = null,
    val downloadsPageUrl: String? = null,
    val forceUpdateMinVersionCode: Long? = null,
    val forceUpdateRequired: Boolean? = null,
    val initialVersionCode: Long? = null,
    val items: List<ClientVersionDto> = emptyList(),
    val listTotal: Int = 0,
    val loadedPage: Int = 0,
    val listLoading: Boolean = true,
    val listLoadingMore: Boolean = false,
    val listError: String? = null,
) {
    /**
     * True only while fewer items are loaded than listTotal, so a zero total, as before the first
     * page arrives, gives false.
     */
    val hasMore: Boolean
        get() = items.size < listTotal && listTotal > 0

    /** 本地 versionCode 低于强更最低版本号时返回 true */
    fun isBelowForceMin(): Boolean {
        // With no minimum set, no force update applies.
        val minCode = forceUpdateMinVersionCode ?: return false
        return localVersionCode < minCode
    }
}
