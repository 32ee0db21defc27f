/*
 * Picks update URLs from a ClientVersionDto, treating blank strings as absent and passing each
 * pick through ApiConstants.absoluteUrl, keeping the raw value when that returns null.
 */
package com.selbevex.bavoice.data

import com.selbevex.bavoice.data.model.ClientVersionDto

/** 版本直链：依次取 downloadUrl、packageDownloadUrl、installUrl 中第一个非空者。 */
fun resolveVersionDownloadUrl(version: ClientVersionDto?): String? {
    // Order matters: downloadUrl wins even when the other two fields are also set.
    val raw = when {
        version?.downloadUrl?.isNotBlank() == true -> version!!.downloadUrl
        version?.packageDownloadUrl?.isNotBlank() == true -> version!!.packageDownloadUrl
        version?.installUrl?.isNotBlank() == true -> version!!.installUrl
        else -> null
    } ?: return null
    return ApiConstants.absoluteUrl(raw) ?: raw
}

/** 下载页地址：非空时补全为绝对地址。 */
fun resolveDownloadsPageUrl(pathOrUrl: String?): String? {
    // Blank input gives null rather than a page URL.
    return pathOrUrl?.takeIf { it.isNotBlank() }?.let { ApiConstants.absoluteUrl(it) ?: it }
}

/** 版本下载落地页地址：非空时补全为绝对地址。 */
fun resolveVersionDownloadPageUrl(version: ClientVersionDto?): String? {
    val raw = version?.downloadPageUrl?.takeIf { it.isNotBlank() } ?: return null
    return ApiConstants.absoluteUrl(raw) ?: raw
}

/**
 * 版本下载入口：优先版本落地页，否则版本直链。
 */
fun resolveLatestVersionDownloadEntry(latest: ClientVersionDto?): String? {
    // Unlike resolveUpdateLaunchUrl, this falls back to the version's direct link, not the
    // downloads page.
    return resolveVersionDownloadPageUrl(latest) ?: resolveVersionDownloadUrl(latest)
}

/** 浏览器入口：优先版本落地页，再退回 downloadsPageUrl。 */
fun resolveUpdateLaunchUrl(
    latest: ClientVersionDto?,
    downloadsPageUrl: String?,
): String? {
    return resolveVersionDownloadPageUrl(latest)
        ?: resolveDownloadsPageUrl(downloadsPageUrl)
}
